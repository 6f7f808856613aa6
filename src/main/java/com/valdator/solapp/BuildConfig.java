package com.valdator.solapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.valdator.solapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2050400;
  public static final String VERSION_NAME = "2.5.4";
  public static final String API_BASE_URL = "https://clients.example";
  public static final String ADDRESS_API_URL = "https://address-api.example/prod/exp-sdc/api/v1";
  public static final String ADDRESS_API_USERNAME = "YOUR_ADDRESS_API_USERNAME";
  public static final String ADDRESS_API_PASSWORD = "YOUR_ADDRESS_API_PASSWORD";
  public static final String CURRENT_LANGUAGE = "it";
  public static final String aws_user_pools = "enable";
  public static final String aws_user_pools_id = "YOUR_AWS_USER_POOL_ID";
  public static final String aws_user_pools_mfa_type = "OFF";
  public static final String aws_user_pools_web_client_id = "YOUR_AWS_USER_POOL_WEB_CLIENT_ID";
  public static final String aws_user_settings = "enable";
  public static final String velneto_endpoint = "https://pay.velneto.it";
  public static final String velneto_license_android = "YOUR_VELNETO_ANDROID_LICENSE";
  public static final String velneto_license_ios = "YOUR_VELNETO_IOS_LICENSE";
}

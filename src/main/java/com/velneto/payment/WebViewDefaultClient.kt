package com.velneto.payment

import android.webkit.WebViewClient

/** Keeps the pages of the payment web view inside it. */
class WebViewDefaultClient : WebViewClient()

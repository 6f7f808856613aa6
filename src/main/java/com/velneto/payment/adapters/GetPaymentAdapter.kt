/*
 * Fills a list with one row per payment-method label and picks each row's logo by matching the
 * label against string resources. For the credit-card row, getView rebuilds the brand image list
 * and calls cycleImages. cycleImages runs a Timer task every 3000 ms, and each tick calls
 * showImage, which hands the image change and fade over to the UI thread. The images list and
 * timer are adapter state shared across rows.
 */
package com.velneto.payment.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.velneto.payment.R

import java.util.Timer
import java.util.TimerTask

class GetPaymentAdapter(
    val activity: Activity,
    context: Context,
    resource: Int,
    textViewResourceId: Int,
    val array: ArrayList<String>,
    var brands: ArrayList<String>
) :
    ArrayAdapter<String>(context, resource, textViewResourceId, array) {

    /**
     * Holds the most recently inflated row; every getView call overwrites it.
     */
    lateinit var v: View

    val images = arrayListOf<Int>()

    /** Cycles the credit card row's images; each bind replaces it, and the screen cancels it at its end. */
    var timer: Timer? = null

    /**
     * Rebuilds images from brands: for each brand, the drawable named cc_animation_ plus the
     * lowercase brand (id 0 if none exists), then one extra fixed drawable for MASTERCARD, VISA or
     * AMEX; for example, brands VISA and AMEX give four entries.
     */
    fun initImages() {
        // Clearing matters because every getView call runs this; without it the list would keep
        // growing.
        images.clear()
        for (brand in brands) {
            var brandId =
                context.resources.getIdentifier(
                    "cc_animation_" + brand.toLowerCase(),
                    "drawable",
                    context.packageName
                )
            images.add(brandId)
            if (brand.contains("MASTERCARD")) images.add(R.drawable.cc_animation_mastercad_secure2)
            else if (brand.contains("VISA")) images.add(R.drawable.cc_animation_verfied_visa2)
            else if (brand.contains("AMEX")) images.add(R.drawable.cc_animation_sake_key2)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflates a new row every time, ignoring convertView, with no parent, so the layout
        // root's params are not applied.
        v = inflater.inflate(R.layout.listview_item, null)

        // Runs before the label checks so a credit-card cycle reads the current brands.
        initImages()

        val currentPaymentMethod = array[position]

        // A label matching none of these keeps the layout's default logo but still gets its text.
        if (currentPaymentMethod == context?.resources?.getString(R.string.bpay)) {
            v.findViewById<ImageView>(R.id.logo_selector).setImageDrawable(context.resources.getDrawable(R.drawable.bpay))
        } else if (currentPaymentMethod == context?.resources?.getString(R.string.credit_card)) {
            v.findViewById<ImageView>(R.id.logo_selector).maxWidth = 50
            // Starting a cycle cancels any earlier one, so only the last bound credit-card row
            // animates.
            v.findViewById<ImageView>(R.id.logo_selector).let { cycleImages(it) }
        } else if (currentPaymentMethod == context?.resources?.getString(R.string.wechat_pay)) {
            v.findViewById<ImageView>(R.id.logo_selector)
                .setImageDrawable(context.resources.getDrawable(R.drawable.wechat))
        } else if (currentPaymentMethod == context?.resources?.getString(R.string.alipay_circuit)) {
            v.findViewById<ImageView>(R.id.logo_selector)
                .setImageDrawable(context.resources.getDrawable(R.drawable.alipay))
        } else if (currentPaymentMethod == context?.resources?.getString(R.string.satispay)) {
            v.findViewById<ImageView>(R.id.logo_selector)
                .setImageDrawable(context.resources.getDrawable(R.drawable.satispay_logo))
        } else if (currentPaymentMethod == context?.resources?.getString(R.string.my_bank_circuit)) {
            v.findViewById<ImageView>(R.id.logo_selector)
                .setImageDrawable(context.resources.getDrawable(R.drawable.my_bank))
        }
        v.findViewById<TextView>(R.id.textViewList).setText(currentPaymentMethod)
        return v
    }

    // Cycles through the brand images every 3 seconds, wrapping back to the first one
    fun cycleImages(view: ImageView) {

        timer?.cancel()
        val timer = Timer()
        this.timer = timer
        var i = 0

        if (brands.isNotEmpty()) {

            timer.schedule(object : TimerTask() {
                override fun run() {
                    showImage(view, i)
                    // With four images, the ticks at 0, 3000, 6000, 9000 and 12000 ms show indices
                    // 0, 1, 2, 3, 0.
                    i = if (i == images.size - 1) 0 else i + 1
                }
            }, 0, 3000)
        }

    }

    fun showImage(view: ImageView, position: Int) {
        // Timer ticks run on a background thread, so view changes are posted to the UI thread.
        activity.runOnUiThread(
            {
                view.setBackgroundResource(images[position])
                val fadeIn = AlphaAnimation(0.0f, 1.0f)
                fadeIn.interpolator = DecelerateInterpolator()
                fadeIn.duration = 2000
                val fadeOut = AlphaAnimation(1.0f, 0.0f)
                fadeOut.interpolator = AccelerateInterpolator()
                // The fade-in runs from 0 to 2000 ms and the fade-out from 1000 to 3000 ms; they
                // overlap, and the whole effect fits the 3000 ms tick.
                fadeOut.startOffset = 1000
                fadeOut.duration = 2000
                val animation = AnimationSet(false)
                animation.addAnimation(fadeIn)
                animation.addAnimation(fadeOut)
                view.animation = animation
            }
        )
    }

}

/*
 * Shows saved payment cards in a RecyclerView, one row per Card, with a masked PAN, a network
 * icon, an optional remove icon and a CVV field. CardsAdapter creates and binds rows and checks
 * the radio button of the row at lastSelectedPosition. CardsViewHolder fills each row and reports
 * taps, removals and CVV edits through OnCardClickedListener. A CVV of valid length calls
 * onCardClicked, and any other length calls cvvNotValid. Context is captured in
 * onCreateViewHolder, so binding relies on a holder having been created first.
 */
package it.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velneto.payment.R
import com.velneto.payment.models.Card
import com.velneto.payment.models.Payment

class CardsAdapter(
    val payment: Payment,
    val items: ArrayList<Card>,
    private val listener: CardsViewHolder.OnCardClickedListener,
) : RecyclerView.Adapter<CardsAdapter.CardsViewHolder>() {

    /**
     * Read only at bind time, so after it changes a row shows its new checked state only once that
     * row is rebound.
     */
    var lastSelectedPosition = RecyclerView.NO_POSITION
    /**
     * Null until the first onCreateViewHolder call, and the !! in onBindViewHolder depends on that
     * order.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardsViewHolder {
        // Get the context and inflater from the parent view
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)

        // Inflate the item layout
        val v = inflater.inflate(R.layout.card_item, parent, false)

        // Include the context in the ViewHolder constructor
        return CardsViewHolder(payment, v, items, context!!)
    }

    override fun onBindViewHolder(holder: CardsViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, listener, context!!)

        // Only the row at lastSelectedPosition is checked; NO_POSITION leaves every row unchecked.
        holder.itemView.findViewById<RadioButton>(R.id.radio_button).isChecked =
            lastSelectedPosition == position
    }

    override fun getItemCount(): Int = items.size

    class CardsViewHolder(
        val payment: Payment, view: View, val items: ArrayList<Card>, context: Context) :
        RecyclerView.ViewHolder(view) {

        fun bind(item: Card, listener: OnCardClickedListener, context: Context) {

            with(itemView) {
                // The remove icon is shown only when tokenization is active and implicit
                // tokenization is not; either flag being null throws here.
                if (payment.settings.isTokenizationActive!!) if (payment.settings.isTokenizationImplicitActive!!.not()) {
                    itemView.findViewById<ImageView>(R.id.cancel).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.cancel).setOnClickListener {
                        // The index is looked up by equality when tapped, so it follows later list
                        // changes and is -1 for a card no longer in items.
                        listener.onCancel(items.indexOf(item))
                    }
                }

                val cvv = itemView.findViewById<EditText>(R.id.velneto_form_cvv_tokenize)
                // Converted with toString only in the row click handler, so a tap passes the CVV
                // as typed by then, not as it was at bind time.
                val cvvField = cvv.text

                findViewById<TextView>(R.id.text_pan).text =
                        context.resources.getString(R.string.obfuscate_pan, item.last_4)

                // An unlisted network gets the generic icon, also in a recycled row.
                when (item.network) {
                    "MASTERCARD" ->  findViewById<ImageView>(R.id.circuit).setImageResource(R.drawable.mastercard)
                    "AMEX" -> findViewById<ImageView>(R.id.circuit).setImageResource(R.drawable.card_amex)
                    "VISA" -> findViewById<ImageView>(R.id.circuit).setImageResource(R.drawable.card_visa)
                    "DISCOVER" -> findViewById<ImageView>(R.id.circuit).setImageResource(R.drawable.card_discover)
                    "MAESTRO" -> findViewById<ImageView>(R.id.circuit).setImageResource(R.drawable.card_maestro)
                    "DINERS" -> findViewById<ImageView>(R.id.circuit).setImageResource(R.drawable.card_diners)
                    else -> findViewById<ImageView>(R.id.circuit).setImageResource(R.drawable.card_generic)
                }

                // Consume clicks on the radio button without further action
                findViewById<RadioButton>(R.id.radio_button).setOnClickListener{

                }

                // The Boolean result is ignored here; the watcher set up inside does the ongoing
                // validation.
                cvvValidation(item, context, listener)

                itemView.setOnClickListener {
                    listener.onCardClicked(items.indexOf(item), item, cvvField.toString())
                }

            }

        }

        /**
         * Set by the CVV watcher on every edit: true when the last edit met the length rule for
         * the card's network.
         */
        var mFieldCvvStatus = false

        /** The CVV field's watcher for the card of the row's last bind; a new bind replaces it. */
        private var cvvWatcher: TextWatcher? = null

        private fun cvvValidation(
            item: Card,
            context: Context,
            listener: OnCardClickedListener
        ): Boolean {

            // Drops the watcher from this row's previous bind so a recycled row never reports
            // edits against another card.
            itemView.findViewById<EditText>(R.id.velneto_form_cvv_tokenize)?.removeTextChangedListener(cvvWatcher)
            cvvWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {

                    // AMEX accepts any length of 3 or more, so 3 and 4 digits both pass, and its
                    // text colour is left unchanged.
                    if (item.network == "AMEX" && itemView.findViewById<EditText>(
                            R.id.velneto_form_cvv_tokenize)?.length()!! >= 3
                    ) {
                        mFieldCvvStatus = true
                        listener.onCardClicked(items.indexOf(item), item, s.toString())
                        return
                    }

                    // Other networks need exactly 3 characters, so a 4-digit entry falls through
                    // to cvvNotValid.
                    if (item.network != "AMEX" && itemView.findViewById<EditText>(
                            R.id.velneto_form_cvv_tokenize)?.length() == 3
                    ) {
                        mFieldCvvStatus = true
                        itemView.findViewById<EditText>(R.id.velneto_form_cvv_tokenize)?.setTextColor(
                            ContextCompat.getColor(context, R.color.accepted))
                        listener.onCardClicked(items.indexOf(item), item, s.toString())
                        return
                    }

                    // Reached for every rejected length, including an emptied field, which resets
                    // the colour and the status.
                    mFieldCvvStatus = false
                    itemView.findViewById<EditText>(R.id.velneto_form_cvv_tokenize)?.setTextColor(
                        ContextCompat.getColor(context, R.color.pan_textColor))
                    listener.cvvNotValid()

                }
            }
            itemView.findViewById<EditText>(R.id.velneto_form_cvv_tokenize)?.addTextChangedListener(cvvWatcher)

            // Returns the status left by earlier edits in this holder, because the new watcher has
            // not run yet.
            return mFieldCvvStatus
        }

        /**
         * onCardClicked gets the row index, the card and the CVV text; onCancel gets the index of
         * the card to remove.
         */
        interface OnCardClickedListener{
            fun onCardClicked(currentIndex:Int, card:Card, cvv:String?)
            fun onCancel(currentIndex: Int)
            fun cvvNotValid()
        }
    }
}

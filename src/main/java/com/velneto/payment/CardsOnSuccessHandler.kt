/*
 * Swaps the card form for the saved-card list. It wires add_card to swap back and clear the
 * selection, and binds the list to a CardsAdapter built over the fragment's payment and cards.
 */
package com.velneto.payment

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velneto.payment.models.Card
import it.adapter.CardsAdapter

/**
 * Shows the payer's saved cards in place of the card form; add_card goes back to the form.
 */
class CardsOnSuccessHandler(val loader: PaymentCallback) : Runnable {
    override fun run() {
        val fragment = loader.fragment
        val cardListLayout = loader.view.findViewById<LinearLayout>(R.id.cardListLayout)
        val form = loader.view.findViewById<ConstraintLayout>(R.id.container_layout)
        cardListLayout.visibility = View.VISIBLE
        form.visibility = View.GONE
        // The user goes back to the form with an empty Card, so no saved card stays selected for
        // the next payment.
        loader.view.findViewById<TextView>(R.id.add_card).setOnClickListener {
            cardListLayout.visibility = View.GONE
            form.visibility = View.VISIBLE
            fragment.selectedCard = Card()
        }
        // The adapter is built from the fragment's current payment and cards, so PaymentCallback
        // must store both before run is called.
        fragment.adapter = CardsAdapter(fragment.payment, fragment.cards, CardClickListener(this))
        loader.view.findViewById<RecyclerView>(R.id.cardList).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = fragment.adapter
        }
    }
}

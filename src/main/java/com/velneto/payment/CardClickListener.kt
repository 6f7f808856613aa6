package com.velneto.payment

import com.velneto.payment.models.Card
import com.velneto.payment.services.ApiService
import it.adapter.CardsAdapter

class CardClickListener(val handler: CardsOnSuccessHandler) :
    CardsAdapter.CardsViewHolder.OnCardClickedListener {
    /**
     * Stores the card and its CVV token so pay can use them, then enables pay.
     */
    override fun onCardClicked(position: Int, card: Card, cvvToken: String?) {
        handler.loader.payment.selectedCard = card
        handler.loader.payment.cvvTokenize = cvvToken
        handler.loader.payment.mFieldPay?.isEnabled = true
        handler.loader.payment.adapter?.lastSelectedPosition = position
        handler.loader.payment.adapter?.notifyDataSetChanged()
    }

    /**
     * Disables pay but leaves the previously selected card stored.
     */
    override fun cvvNotValid() {
        handler.loader.payment.mFieldPay?.isEnabled = false
    }

    override fun onCancel(position: Int) {
        // The payer token and the card at position must be non-null, or this throws before any
        // request.
        ApiService.deleteCard(
            handler.loader.payment.payment?.payer?.payInstrToken!!,
            handler.loader.payment.cards?.get(position)?.card_id!!,
            CardDeleteCallback(this, position)
        )
    }
}

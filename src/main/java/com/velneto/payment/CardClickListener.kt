/*
 * Reacts to events from the cards list by writing the chosen card and CVV token into the fragment
 * reached through the handler's loader. It also enables or disables the pay field, and starts card
 * deletion, whose result goes to CardDeleteCallback.
 */
package com.velneto.payment

import com.velneto.payment.models.Card
import com.velneto.payment.services.ApiService
import it.adapter.CardsAdapter

class CardClickListener(val handler: CardsOnSuccessHandler) :
    CardsAdapter.CardsViewHolder.OnCardClickedListener {
    override fun onCardClicked(position: Int, card: Card, cvvToken: String?) {
        handler.loader.fragment.selectedCard = card
        handler.loader.fragment.cvvTokenize = cvvToken
        handler.loader.fragment.mFieldPay?.isEnabled = true
        handler.loader.fragment.adapter?.lastSelectedPosition = position
        // Redraws every row so that both the previous and the new selection reflect
        // lastSelectedPosition.
        handler.loader.fragment.adapter?.notifyDataSetChanged()
    }

    override fun cvvNotValid() {
        handler.loader.fragment.mFieldPay?.isEnabled = false
    }

    override fun onCancel(position: Int) {
        // Throws if the payer token or the card id at this position is missing.
        ApiService.deleteCard(
            handler.loader.fragment.payment?.payer?.payInstrToken!!,
            handler.loader.fragment.cards?.get(position)?.card_id!!,
            CardDeleteCallback(this, position)
        )
    }
}

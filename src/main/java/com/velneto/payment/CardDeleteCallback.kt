/*
 * Handles the delete-card response: on success it removes the card at the clicked index and
 * rebuilds the list on the UI thread, and on failure it only dismisses the loader.
 */
package com.velneto.payment

import androidx.recyclerview.widget.RecyclerView
import com.velneto.payment.intefaces.GenericCallback
import org.json.JSONObject

class CardDeleteCallback(
    private val clickListener: CardClickListener,
    private val currentIndex: Int
) : GenericCallback {
    override fun onSuccess(response: JSONObject) {
        with(clickListener.handler.loader.fragment) {
            activity?.runOnUiThread {
                dismissLoader()
                // Removes by the index captured when delete was clicked, so the list must not have
                // changed in between.
                cards?.removeAt(currentIndex)
                clickListener.handler.loader.view.findViewById<RecyclerView>(R.id.cardList)
                    .adapter?.notifyDataSetChanged()
                // Detach and reattach the fragment so its views are rebuilt
                fragmentManager?.beginTransaction()?.detach(this)?.attach(this)
                    ?.commit()
            }
        }
    }

    override fun onFailure(error: String) {
        // On failure the card list is left unchanged.
        clickListener.handler.loader.fragment.dismissLoader()
    }
}

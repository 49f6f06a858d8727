package store

import android.content.Context

/** The top hub's saved tile order: the tiles' kinds, as TopHubDragController.saveTopHubOrder writes them. */
object HubOrderStore {
    fun loadOrder(context: Context): List<String> =
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString("top_hub_order", null)
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: emptyList()
}

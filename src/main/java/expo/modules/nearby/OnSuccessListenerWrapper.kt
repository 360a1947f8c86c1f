package expo.modules.nearby

import com.google.android.gms.tasks.OnSuccessListener

// Adapts a Kotlin function to the Play services success listener interface.
internal class OnSuccessListenerWrapper(private val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
  /**
   * Passes the task result through unchanged, null included, with no cast.
   */
  override fun onSuccess(obj: Any?) { function(obj) }
}

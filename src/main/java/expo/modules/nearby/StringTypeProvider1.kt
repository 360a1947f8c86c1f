/*
 * Returns the reflected KType for a non-null String on each call.
 */
package expo.modules.nearby

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object StringTypeProvider1 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}

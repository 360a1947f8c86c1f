package expo.modules.nearby

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the argument type for an async function definition.
public object PromiseTypeProvider : () -> KType {
  /**
   * Each call returns the type of expo's Promise, the same value every time.
   */
  override fun invoke(): KType = typeOf<Promise>()
}

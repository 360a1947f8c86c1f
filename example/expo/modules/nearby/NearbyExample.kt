// The start: this plays the Expo host for two phones, A and B, under Robolectric (the Android
// host). It loads the module that expo-module.config.json registers once for each phone, prints
// every event each phone receives, and calls the module's functions as an app would. Run it with
//   mvn -q test -Dtest=NearbyExample -DnameA=Alice -DnameB=Bob -Dtext=hello -Dfile=README.md
package expo.modules.nearby

import android.content.ContextWrapper
import android.net.Uri
import android.os.Looper
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.URLConnection
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NearbyExample {
  /** The last event of each kind that each phone received, by "phone event". */
  private val last = mutableMapOf<String, Map<String, Any?>>()

  /** The module class that expo-module.config.json registers for Android. */
  private val moduleClass = Class.forName(
    JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").getString(0))

  private fun phone(label: String): ModuleDefinition {
    val module = moduleClass.getDeclaredConstructor().newInstance() as Module
    module.appContext = AppContext(ContextWrapper(RuntimeEnvironment.getApplication())) { event, body ->
      println("$label <- $event $body")
      last["$label $event"] = body
      if (event == "payloadFile") {
        val file = File(Uri.parse(body["uri"] as String).path!!)
        println("$label: the file landed at $file, ${file.length()} bytes")
      }
    }
    return module.definition()
  }

  private fun ModuleDefinition.run(label: String, function: String, vararg args: Any?) {
    val promise = callAsync(function, *args)
    shadowOf(Looper.getMainLooper()).idle()
    println("$label: $function -> " + if (promise.code == null) promise.value else "${promise.code}: ${promise.message}")
  }

  @Test
  fun run() {
    val nameA = System.getProperty("nameA", "Phone A")
    val nameB = System.getProperty("nameB", "Phone B")
    val text = System.getProperty("text", "Hello from $nameB")
    val file = File(System.getProperty("file", "README.md")).absoluteFile
    val a = phone("A")
    val b = phone("B")

    a.run("A", "startAdvertising", nameA)
    b.run("B", "startDiscovery")
    val endpointOfA = last.getValue("B endpointFound")["endpointId"]
    b.run("B", "requestConnection", endpointOfA, nameB)
    a.run("A", "acceptConnection", last.getValue("A connectionInitiated")["endpointId"])
    b.run("B", "acceptConnection", endpointOfA)
    b.run("B", "sendText", endpointOfA, text)
    val mimeType = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
    b.run("B", "sendFile", endpointOfA, Uri.fromFile(file).toString(), mimeType, file.name)
    b.run("B", "disconnect", endpointOfA)
    a.destroy()
    b.destroy()
  }
}

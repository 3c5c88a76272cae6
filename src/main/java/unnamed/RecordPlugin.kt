/*
 * Attaches the recorder to a messenger. A handler object is given the messenger, the permission
 * manager, the context and a concurrent map of sessions. A channel on "record/messages" passes
 * each decoded Call to that handler and wraps every answer so that success, error and
 * not-implemented can be told apart. Permission results come back through PermissionManager, which
 * answers the one pending hasPermission call.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.ConcurrentHashMap

/** What the engine loads: it answers the calls on "record/messages". */
class RecordPlugin {
    val permissionManager = PermissionManager()

    fun onAttachedToEngine(messenger: Messenger, context: Context) {
        // The handler receives its collaborators through generic fields: host is the messenger,
        // name the permission manager, target the context, and extra the sessions keyed by string.
        val handler = AudioRecorderPlugin()
        handler.host = messenger
        handler.name = permissionManager
        handler.target = context
        handler.extra = ConcurrentHashMap<String, RecorderSession>()
        AudioRecorderPlugin(messenger, "record/messages", ObjectCodec, null).setMessageHandler { message, reply ->
            // A success is a list holding the value, an error a list of code, message and details.
            val result = object : CallResult {
                // success(true) replies [true], and error("record", "x", null) replies [["record",
                // "x", null]].
                override fun success(result: Any?) = reply.reply(arrayListOf(result))

                override fun error(code: String, message: String?, details: Any?) =
                    reply.reply(arrayListOf(arrayListOf(code, message, details)))

                // Null is the not-implemented answer, distinct from success(null), which replies
                // [null].
                override fun notImplemented() = reply.reply(null)
            }
            try {
                // A message that is not a Call makes the cast throw, and the catch turns that into
                // an error reply.
                handler.onMethodCall(message as Call, result)
            } catch (e: Exception) {
                // Any exception the handler throws while handling the call becomes a "record"
                // error carrying its message.
                result.error("record", e.message, null)
            }
        }
    }

    fun onAttachedToActivity(activity: Activity) {
        permissionManager.activity = activity
    }
}

class PermissionManager {
    var activity: Activity? = null

    var pendingResult: PermissionResultCallback? = null

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for other request codes are ignored and leave pendingResult in place.
        if (requestCode != 1001) return
        val index = permissions.indexOf("android.permission.RECORD_AUDIO")
        // Answers true only if RECORD_AUDIO is among the permissions and its result is granted.
        // pendingResult is then cleared, so one result answers at most one call.
        pendingResult?.onResult(index >= 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED)
        pendingResult = null
    }
}

/** Answers a hasPermission call once the request's result comes back. */
class PermissionResultCallback(private val result: CallResult) {
    fun onResult(granted: Boolean) = result.success(granted)
}

object Compat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}

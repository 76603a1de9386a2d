/*
 * STAND-IN for `app_process` as the phone's shell runs it (`CLASSPATH=<apk> app_process <dir>
 * [--options] <class> <args...> &`), which starts a Java class's main() in a new process as the shell
 * user. This machine has no app_process: the class's main() runs in this process, on its own thread,
 * and the shell returns at once as it does for a command sent to the background.
 */
package com.evvirio.nimrecord.stubs

import kotlin.concurrent.thread

object StandInAppProcess {

    /** Runs the `app_process` [command]: (exit code, stdout, stderr) as the shell reports them. */
    fun run(command: String): Triple<Int, String, String> {
        val words = command.trim().split(Regex("\\s+"))
        val at = words.indexOf("app_process")
        val rest = words.drop(at + 2).takeWhile { !it.startsWith(">") && !it.startsWith("2>") && it != "&" }
        val className = rest.firstOrNull { !it.startsWith("-") }
            ?: return Triple(1, "", "Usage: app_process [java-options] cmd-dir start-class-name [options]\n")
        val args = rest.drop(rest.indexOf(className) + 1).toTypedArray()
        val main = try {
            Class.forName(className).getMethod("main", Array<String>::class.java)
        } catch (e: ReflectiveOperationException) {
            return Triple(1, "", "Error: could not find class '$className': ${e.javaClass.simpleName}\n")
        }
        thread(isDaemon = true, name = "app_process:$className") { main.invoke(null, args) }
        return Triple(0, "", "")
    }
}

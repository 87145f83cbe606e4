/*
 * Declares an Android TV launcher that inherits AndroidLauncher without adding or overriding any
 * member.
 */
package tech.dorberen.yousuck;

public class AndroidTVLauncher extends AndroidLauncher {
}

/*
 * Stand-in for the ShareSDK library's OnekeyShareTheme: the real one is not available here.
 */
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
    CLASSIC
}

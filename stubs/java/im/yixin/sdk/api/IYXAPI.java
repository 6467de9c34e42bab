/*
 * Stand-in for the Yixin share SDK's IYXAPI: the share API handle. The app only declares a field
 * of this type and calls nothing on it, so it has no members.
 */
package im.yixin.sdk.api;

public interface IYXAPI {
}

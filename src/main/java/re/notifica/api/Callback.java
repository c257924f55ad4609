/*
 * Receives a request's start notice, then its finished Response.
 */
package re.notifica.api;

public interface Callback {
    public void onStart();
    public void onCompleted(Response response);
}

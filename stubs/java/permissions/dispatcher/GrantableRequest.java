// Stand-in for PermissionsDispatcher's GrantableRequest: an action held until its permission is granted.
package permissions.dispatcher;

public interface GrantableRequest {
    void grant();
}

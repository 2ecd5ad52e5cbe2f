/*
 * Serializable wrapper for a users reply; the constructor sets it, getUsers reads it, and setUsers
 * can replace it after creation.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.UsersResponse;

import java.io.Serializable;

public class UsersEvent implements Serializable {

    private UsersResponse users;

    public UsersEvent(UsersResponse users) {
        this.users = users;
    }

    public UsersResponse getUsers() {
        return users;
    }

    public void setUsers(UsersResponse users) {
        this.users = users;
    }
}

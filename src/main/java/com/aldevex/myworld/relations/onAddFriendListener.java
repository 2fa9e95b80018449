/*
 * Callback that receives the username of a friend who was added.
 */
package com.aldevex.myworld.relations;

public interface onAddFriendListener {

    void onFriendAdded(String username);

}

/*
 * Callback that receives the username of a friend who was removed.
 */
package com.aldevex.myworld.relations;

public interface onRemoveFriendListener {

    void onFriendRemoved(String username);

}

/*
 * Callback that receives the username whose friend request completed.
 */
package com.aldevex.myworld.relations;

public interface onFriendRequestCompletedListener {

    void friendRequestCompleted(String username);

}

/*
 * Shows a dialog that cannot be cancelled, asking whether to accept a relation request from
 * another user. The dialog uses the sender's marker as its icon and, when one is present, puts a
 * map image above the question. show() keeps the request in a field and copies the username and
 * marker bitmap into the arguments. onCreateDialog uses the field if it survived, otherwise it
 * rebuilds a request from those arguments. Accept passes the username to Manager.add and Reject
 * passes it to Manager.remove.
 */
package com.aldevex.myworld.relations;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.map.RelationRequest;

public class RelationRequestPrompt extends DialogFragment {

    /**
     * Set directly by show(); it is null when the system recreated the fragment, which is how
     * onCreateDialog knows to read the arguments instead.
     */
    RelationRequest request;

    public static void show(final AppCompatActivity context, RelationRequest r) {

        RelationRequestPrompt prompt = new RelationRequestPrompt();
        prompt.setCancelable(false);
        prompt.request = r;
        // The fragment manager keeps the arguments when it recreates the dialog.
        Bundle args = new Bundle();
        args.putString("username", r.username);
        // A null marker stores a null bitmap, so a rebuilt request gets no icon.
        args.putParcelable("marker", r.marker != null ? r.marker.getBitmap() : null);
        prompt.setArguments(args);
        prompt.show(context.getSupportFragmentManager(), "relationdialog");

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Captured once as a final so both button callbacks can hand it to Manager.
        final Context activityContext = getActivity();
        if (request == null) {
            // Recreated: the request comes back from the arguments, without a static map.
            request = new RelationRequest();
            request.username = getArguments().getString("username");
            Bitmap marker = getArguments().getParcelable("marker");
            if (marker != null)
                request.marker = new BitmapDrawable(getResources(), marker);
        }
        MaterialDialog.Builder b = new MaterialDialog.Builder(activityContext)
                .title(request.username+" wants to become related.")
                .positiveText("Accept")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Manager.add(activityContext, request.username);
                    }
                })
                .negativeText("Reject")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Manager.remove(activityContext, request.username);
                    }
                })
                .cancelable(false);
        if(request.marker!=null)
            b.icon(request.marker);

        String text = "Do you wish to accept or reject "+request.username+"'s request?";

        ImageView v;

        // The map image lives only in the field, so after a recreation this is null and the plain
        // text branch below is used.
        if(request.staticmap != null) {
            v = new ImageView(activityContext);
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            v.setImageBitmap(request.staticmap);
            v.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The width fills the dialog, so adjusting bounds lets the height follow the bitmap's
            // aspect ratio under FIT_CENTER.
            v.setAdjustViewBounds(true);

            TextView t = new TextView(activityContext);
            t.setText(text);

            LinearLayout ll = new LinearLayout(activityContext);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ll.addView(v);
            ll.addView(t);
            // The second argument wraps the layout in a scroll view, so a tall map cannot push the
            // question off screen.
            b.customView(ll, true);

        } else {
            b.content(text);
        }

        return b.build();

    }

}

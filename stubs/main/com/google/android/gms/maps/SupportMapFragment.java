/*
 * Stand-in for Google Play services (maps SupportMapFragment): a support-library fragment for a
 * layout (<fragment android:name="com.google.android.gms.maps.SupportMapFragment" ...>). Its view is an empty FrameLayout; the GoogleMap stand-in is made with
 * that view and handed to getMapAsync callbacks on the main thread once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {
    private final ArrayList<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        deliver();
        return view;
    }

    /**
     * Any thread may call this here, while the real getMapAsync throws IllegalStateException when
     * it is not called on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null)
            deliver();
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                while (!waiting.isEmpty())
                    waiting.remove(0).onMapReady(map);
            }
        });
    }
}

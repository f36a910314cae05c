// Stand-in for RxPermissions: asks the Activity for runtime permissions through a headless
// fragment and emits whether all of them were granted.
package com.tbruyelle.rxpermissions3;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

public class RxPermissions {

    private static final String TAG = "RxPermissions";

    private final FragmentActivity activity;
    private final Fragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public boolean isGranted(String permission) {
        Context context = activity != null ? activity : fragment.requireContext();
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Subscribe on the main thread; emits once, then completes. */
    public Observable<Boolean> request(String... permissions) {
        return Observable.create(emitter -> {
            FragmentManager manager = activity != null
                    ? activity.getSupportFragmentManager() : fragment.getChildFragmentManager();
            PermissionsFragment headless = (PermissionsFragment) manager.findFragmentByTag(TAG);
            if (headless == null) {
                headless = new PermissionsFragment();
                manager.beginTransaction().add(headless, TAG).commitNow();
            }
            headless.request(permissions, emitter);
        });
    }

    /** Has no view; only relays the permission request and its result. */
    public static class PermissionsFragment extends Fragment {

        /**
         * This map is lost when the activity is recreated, because this fragment is not retained
         * as RxPermissions' own fragment is. After a rotation the result meets an empty map, and
         * the Observable never emits.
         */
        private final Map<Integer, ObservableEmitter<Boolean>> pending = new HashMap<>();
        private int nextCode = 1;

        void request(String[] permissions, ObservableEmitter<Boolean> emitter) {
            int code = nextCode++ & 0xff;
            pending.put(code, emitter);
            requestPermissions(permissions, code);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            ObservableEmitter<Boolean> emitter = pending.remove(requestCode);
            if (emitter == null) return;
            // An empty permission list emits false here, whereas RxPermissions throws.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
            emitter.onNext(granted);
            emitter.onComplete();
        }
    }
}

// Stand-in for Matisse's SelectionCreator: opens the system picker for the chosen mime types.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.Set;

public final class SelectionCreator {

    private final Activity activity;
    private final Fragment fragment;
    private Set<MimeType> mimeTypes = MimeType.ofImage();
    private int maxSelectable = 1;

    SelectionCreator(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    /** The picked items come back in onActivityResult; read them with Matisse.obtain*Result. */
    public void forResult(int requestCode) {
        // Unlike Matisse, which opens its own gallery activity, this stub asks the system picker;
        // a maxSelectable above one only allows multiple picks and passes no limit.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
        Matisse.maxSelectable = maxSelectable;
        if (mimeTypes.size() == 1) {
            intent.setType(mimeTypes.iterator().next().type);
        } else {
            String[] types = new String[mimeTypes.size()];
            int i = 0;
            for (MimeType mimeType : mimeTypes) types[i++] = mimeType.type;
            intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
        if (fragment != null) fragment.startActivityForResult(intent, requestCode);
        else activity.startActivityForResult(intent, requestCode);
    }
}

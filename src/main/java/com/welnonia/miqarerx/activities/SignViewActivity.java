/*
 * Shows a stored signature image for one order, identified by the "order" int extra (default -1)
 * and a "signature.type" extra. Each onStart asks App.content.signDownload for the bitmap. A
 * non-null result is shown at once, and onEvent also accepts a bitmap delivered later.
 */
package com.welnonia.miqarerx.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.managers.Content;
import com.welnonia.miqarerx.models.Model;

public class SignViewActivity extends BaseActivity {
    private ImageView imageSignView;
    private int orderId;
    private Content.SignatureType type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_view);
        showBackButton();

        imageSignView = (ImageView) findViewById(R.id.image_sign_view);

        orderId = getIntent().getIntExtra("order", Model.INVALID_ID);
        type = (Content.SignatureType) getIntent().getSerializableExtra("signature.type");
    }

    @Override
    public void onStart() {
        super.onStart();

        // A null return leaves the image as it was until onEvent receives a bitmap.
        Bitmap sign = App.content.signDownload(orderId, type);
        if (sign != null) onEvent(sign);
    }

    @SuppressWarnings("unused")
    public void onEvent(Bitmap sign) {
        imageSignView.setImageBitmap(sign);
    }
}

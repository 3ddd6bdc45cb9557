/*
 * Profile screen. onViewCreated wires six buttons and calls doShowProfile, which parses the active
 * user's stored profile JSON into mProfile and fills the name, car, greeting and picture views.
 * The picture is decoded from a local file when its path names one, and otherwise fetched over
 * Volley. Camera and gallery intents are started from the parent fragment so the parent receives
 * the result. The edit buttons write the label, value, field type and limit into mProfile and push
 * FragmentMyInfoUpdate with it as JSON. mProfile stays null whenever the profile cannot be read,
 * which turns the edit buttons off.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.log.Log;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import com.teltatra.incheonjavataxi.MainActivity;
import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.http.ItemHttpDriverInfo;
import com.teltatra.incheonjavataxi.item.http.ItemProfile;
import com.teltatra.incheonjavataxi.util.MyVolley;
import com.brivaza.dao.DAOUser;
import com.google.gson.Gson;

import java.io.File;

import util.Logging;

/**
 * Profile screen, child of FragmentMyInfoRoot: the stored driver profile with its picture. The
 * photo buttons start the camera or the gallery from the parent, which uploads the result; the
 * edit buttons open FragmentMyInfoUpdate in the parent's container.
 */
public class FragmentMyInfo extends FragmentRoot implements View.OnClickListener {

    /** Host of the profile endpoints, serving uploaded pictures by their path. */
    private static final String PICTURE_HOST = "https://api.example";
    /**
     * A fixed name, so every new photo overwrites the previous one in the pictures directory.
     */
    private static final String CAMERA_FILE_NAME = "driver_photo01.jpg";
    /**
     * Limits passed to the edit screen as maxEditLength: 20 for car type, 12 for car number, 100
     * for the greeting.
     */
    private static final int MAX_LENGTH_CAR_TYPE = 20;
    private static final int MAX_LENGTH_CAR_NUMBER = 12;
    private static final int MAX_LENGTH_GREETING = 100;

    /**
     * The parsed profile of the active user, also reused as the edit screen's payload; null when
     * it could not be read.
     */
    private ItemProfile mProfile;

    public FragmentMyInfo() {
        // Required empty public constructor
    }

    public static FragmentMyInfo newInstance() {
        return new FragmentMyInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every button goes to the single onClick below, which switches on the view id.
        int[] ids = {R.id.buttonPopClose, R.id.buttonMyInfoCamera, R.id.buttonMyInfoGallery,
                R.id.buttonMyInfoCarType, R.id.buttonMyInfoCarNumber, R.id.buttonMyInfoGreeting};
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(this);
        }
        doShowProfile(view);
    }

    /**
     * Reads the profile from the active user each time the view is made, so an edit or an upload
     * shows when the screen comes back.
     */
    private void doShowProfile(View view) {
        // Cleared first so a failed read does not leave a profile from an earlier view.
        mProfile = null;
        try {
            // Any exception while reading the user or parsing the JSON lands in the catch below
            // and leaves mProfile null.
            DAOUser user = DAOUser.queryActivateUser(getActivity());
            ItemHttpDriverInfo info = new Gson().fromJson(user.getUserProfileString(), ItemHttpDriverInfo.class);
            mProfile = info.getProfile();
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "doShowProfile Except " + e.getMessage());
        }
        // With no profile the views keep their layout defaults, and doOpenUpdate refuses to open.
        if (mProfile == null) return;

        ((TextView) view.findViewById(R.id.textMyInfoName)).setText(mProfile.getDriverName());
        ((TextView) view.findViewById(R.id.textMyInfoCarType)).setText(mProfile.getDriverType());
        ((TextView) view.findViewById(R.id.textMyInfoCarNumber)).setText(mProfile.getDriverNumber());
        ((TextView) view.findViewById(R.id.textMyInfoGreeting)).setText(mProfile.getDriverGreeting());

        String picture = mProfile.getPicture();
        final ImageView imageView = (ImageView) view.findViewById(R.id.imageMyInfoPicture);
        // A path naming an existing local file, such as a photo just taken, is decoded straight
        // from disk.
        if (picture != null && new File(picture).isFile()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(picture));
        } else if (picture != null && !picture.isEmpty()) {
            // An uploaded picture is a path on the web API's server (the upload's fileinfo).
            String url = picture.startsWith("http") ? picture : PICTURE_HOST + picture;
            // The request queue is set up with the activity before it is used.
            MyVolley.init(getActivity());
            MyVolley.getRequestQueue().add(new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    // Volley delivers responses on the main thread, so the view can be updated
                    // directly.
                    imageView.setImageBitmap(bitmap);
                }
            }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, null));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonPopClose:
                // Close acts like the back key, so the host's back handling leaves this screen.
                getActivity().onBackPressed();
                break;
            case R.id.buttonMyInfoCamera:
                doStartCamera();
                break;
            case R.id.buttonMyInfoGallery:
                doStartGallery();
                break;
            case R.id.buttonMyInfoCarType:
                // When mProfile is null this passes null as the value, but doOpenUpdate returns at
                // once in that case.
                doOpenUpdate(getString(R.string.screens_myinfo_car_type), mProfile == null ? null : mProfile.getDriverType(),
                        "cartype", MAX_LENGTH_CAR_TYPE);
                break;
            case R.id.buttonMyInfoCarNumber:
                doOpenUpdate(getString(R.string.screens_myinfo_car_number), mProfile == null ? null : mProfile.getDriverNumber(),
                        "carnumber", MAX_LENGTH_CAR_NUMBER);
                break;
            case R.id.buttonMyInfoGreeting:
                doOpenUpdate(getString(R.string.screens_myinfo_greeting), mProfile == null ? null : mProfile.getDriverGreeting(),
                        "cargreet", MAX_LENGTH_GREETING);
                break;
        }
    }

    /**
     * The camera writes into a file of the app's pictures directory; FragmentMyInfoRoot reads it
     * back through MainActivity.mImageUri.
     */
    private void doStartCamera() {
        try {
            File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), CAMERA_FILE_NAME);
            // The camera app receives a content URI from the FileProvider with this authority,
            // because a plain file URI cannot be handed to another app.
            Uri output = FileProvider.getUriForFile(getContext(), "com.teltatra.incheonjavataxi.provider", file);
            // Kept in a static so FragmentMyInfoRoot can find the file when the result arrives;
            // each capture replaces it.
            MainActivity.mImageUri = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // Lets the camera app write the photo to, and read, the granted URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Started from the parent so its onActivityResult gets REQUEST_CAMERA. If there is no
            // parent fragment, the catch only logs the failure.
            getParentFragment().startActivityForResult(intent, FragmentMyInfoRoot.REQUEST_CAMERA);
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "doStartCamera Except " + e.getMessage());
        }
    }

    private void doStartGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // Same routing as the camera; the parent gets REQUEST_GALLERY.
            getParentFragment().startActivityForResult(intent, FragmentMyInfoRoot.REQUEST_GALLERY);
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "doStartGallery Except " + e.getMessage());
        }
    }

    /**
     * Opens the edit screen for one field; its argument is the profile with the edit label, the
     * current value, the field type and the input limit.
     */
    private void doOpenUpdate(String title, String value, String type, int maxEditLength) {
        // Editing needs the loaded profile; without it the tap does nothing.
        if (mProfile == null) return;
        // These setters modify mProfile itself, so the label, value, type and limit stay on it
        // until the next edit or reload.
        mProfile.setTitle(title);
        mProfile.setUpdate(value);
        mProfile.setType(type);
        mProfile.setMaxEditLength(maxEditLength);
        Log.log(getClass(), "doOpenUpdate " + type);
        // Replaces R.id.fragment_cus_root in the parent's child manager and adds a back-stack
        // entry. Going back restores this screen, whose view is created again and rereads the
        // profile.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_cus_root, FragmentMyInfoUpdate.newInstance(new Gson().toJson(mProfile)))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void APPOnReceivePacket(byte cmd, byte[] data, String json) {
        Log.log(getClass(), "APPOnReceivePacket " + cmd);
    }
}

/*
 * Shows the driver's profile screen as a child fragment and uploads a new profile picture once the
 * camera or gallery returns a result. onActivityResult passes the returned Intent to an AsyncTask.
 * The task builds a PNG file from either the picked gallery item or the image at
 * MainActivity.mImageUri. It posts the file as multipart form data with the device phone number,
 * center code and user id, then parses the JSON reply into UploadResult. On success the returned
 * file info is written into the active user's stored profile JSON and the user row is updated.
 * Afterwards the temporary file is deleted and a fresh FragmentMyInfo replaces the child
 * container, so the screen reloads from the stored user.
 */
package com.teltatra.incheonjavataxi.fra;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.log.Log;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.teltatra.incheonjavataxi.MainActivity;
import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.http.ItemHttpDriverInfo;
import com.teltatra.incheonjavataxi.item.http.ItemProfile;
import com.teltatra.incheonjavataxi.util.ImageUtil;
import com.teltatra.incheonjavataxi.util.MultipartUtility;
import com.brivaza.dao.DAOUser;
import com.brivaza.dao.DatabaseHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;

import util.Logging;
import util.UTILString;

public class FragmentMyInfoRoot extends FragmentRoot implements View.OnClickListener{
    /**
     * onActivityResult treats both request codes the same way; fromGallery picks the image source
     * by whether the Intent carries a data Uri, not by which code was used.
     */
    public static final int REQUEST_CAMERA = 1001;
    public static final int REQUEST_GALLERY = 1002;

    private String TAG = FragmentMyInfoRoot.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";

    private String mParam1;
    private String mParam2;

    /**
     * The active user row; the upload reads the center code and user id from it, and onPostExecute
     * writes the new picture into it, so it must be loaded before a result arrives.
     */
    DAOUser mUser;

    public FragmentMyInfoRoot() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment FragmentMyInfoRoot.
     */
    public static FragmentMyInfoRoot newInstance(String param1) {
        FragmentMyInfoRoot fragment = new FragmentMyInfoRoot();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }

        // Loaded once here, so the same DAOUser instance is changed in onPostExecute and passed to
        // update().
        mUser = DAOUser.queryActivateUser(getActivity());

    }

    @Override
    public void APPOnHandlerEvent(Message msg) {

    }

    @Override
    public void APPOnReceivePacket(byte cmd, byte[] data, String message) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cus_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on first creation; after a restore the child fragment manager re-adds the existing
        // child itself, and replacing it again would discard that state.
        if (savedInstanceState == null) {
            FragmentMyInfo fragmentMyInfo = FragmentMyInfo.newInstance();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_cus_root, fragmentMyInfo)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.buttonPopClose:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, and both request codes start the same upload
        // task.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_GALLERY) {
                new UploadImage().execute(data);
            }
        }
    }


    /**
     * doInBackground builds the file and does the HTTP post off the main thread; onPostExecute
     * runs on the main thread and touches the database, the toast and the fragment transaction.
     * uploadFile is kept as a field so that onPostExecute can delete it.
     */
    private class UploadImage extends AsyncTask<Intent, Void, UploadResult>{
        private File uploadFile = null;

        private Gson gson = new GsonBuilder().create();

        @Override
        protected UploadResult doInBackground(Intent... datas) {
            Logging.TraceLog(getClass(), "UploadImage doInBackground "+datas[0]);
            Intent data = datas[0];
            // The default result has success = 1, so if the upload fails, onPostExecute takes
            // the failure path and shows the toast.
            UploadResult result = new UploadResult();

            try {
                // upload
                uploadFile = fromGallery(data);
                // The phone number, center code and user id go in as plain form fields next to the
                // file part.
                String phoneNumber = UTILString.getDeviceCDMANumber(getActivity());
                String cenid = mUser.getCenterCode();
                int memid = mUser.getUserId();
                MultipartUtility multipart =
                        new MultipartUtility("https://api.example/drvpic/jvregFileNewUpload_4.jsp","EUC-KR");

                multipart.addFormField("nUs3Lu42ZxdJCkOkQwm9Rg", phoneNumber);
                multipart.addFormField("cenid", cenid);
                multipart.addFormField("memid", Integer.toString(memid));

                multipart.addFilePart("filename", uploadFile);
                String resultStr = multipart.finish();

                // Gson returns null for an empty reply, and onPostExecute treats a null result as
                // a failure as well.
                result = gson.fromJson(resultStr, UploadResult.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(UploadResult uploadResult) {
            super.onPostExecute(uploadResult);
            try {
                Logging.TraceLog(getClass(), "uploadResult: " + (uploadResult == null ? null : uploadResult.fileinfo));
                Logging.TraceLog(getClass(), "onPostExecute Image Url From Upload Result ==>>> " + gson.toJson(uploadResult));
                // The server signals success with success == 0, so a null result or any other
                // value shows the failure toast.
                if (uploadResult != null && uploadResult.getSuccess() == 0) {
                    // A successful reply with an empty fileinfo leaves the profile unchanged and
                    // shows no toast.
                    if (uploadResult.getFileinfo() != null && uploadResult.getFileinfo().length() > 0) {
                        // The picture lives inside the stored profile JSON string, so the string
                        // is parsed, only the picture is set, and the whole object is serialised
                        // again, which keeps the other profile fields.
                        String userProfileData = mUser.getUserProfileString();
                        ItemHttpDriverInfo itemHttpDriverInfo = gson.fromJson(userProfileData, ItemHttpDriverInfo.class);
                        ItemProfile itemProfile = itemHttpDriverInfo.getProfile();
                        itemProfile.setPicture(uploadResult.getFileinfo());
                        itemHttpDriverInfo.setProfile(itemProfile);
                        mUser.setUserProfileString(gson.toJson(itemHttpDriverInfo));

                        try {
                            // An SQLException is only logged; mUser in memory then holds the new
                            // picture while the database row does not.
                            DatabaseHelper.getHelper(getActivity()).getDaoUser().update(mUser);
                        } catch (SQLException except) {
                            Logging.TraceLog(getClass(), "onPostExecute except " + except.getMessage());
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.upload_image_failure, Toast.LENGTH_SHORT).show();
                }
            } finally {
                // The temp file is deleted whether or not the upload worked, because makeFile
                // writes a new one on each run.
                if (uploadFile != null && uploadFile.exists())uploadFile.delete();
                // Replacing the child with a new FragmentMyInfo makes the screen read the profile
                // again, so it shows the new picture when the update succeeded.
                FragmentMyInfo fragmentMyInfo = FragmentMyInfo.newInstance();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.fragment_cus_root, fragmentMyInfo)
                        .commitAllowingStateLoss();
            }
        }


        /**
         * A gallery Intent with a data Uri is resolved through MediaStore to a file path and an
         * orientation in degrees, and the full file is decoded. Without a Uri, the camera image at
         * MainActivity.mImageUri is decoded and cut to a thumbnail, and its EXIF tag is turned
         * into degrees. Returns null when an exception happens before makeFile runs.
         */
        private File fromGallery(Intent data) {
            File fileForUpload = null;

            if (data != null && data.getData() != null) {
                Bitmap bitmap;
                Uri uri = data.getData();
                String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION};
                Cursor imageCursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                try {
                    int columnIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // Only the first row of the query result is used.
                    imageCursor.moveToFirst();

                    String imageFilePath = imageCursor.getString(columnIndex);
                    int orientationColumnIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
                    // The MediaStore ORIENTATION column already holds degrees (0, 90, 180 or 270),
                    // so it goes to makeFile as is, unlike the EXIF tag below, which needs
                    // exifOrientationToDegrees.
                    int orientation = imageCursor.getInt(orientationColumnIndex);
                    bitmap = BitmapFactory.decodeFile(imageFilePath);

                    fileForUpload = makeFile(bitmap, orientation);
                } catch (Exception except) {
                    Logging.TraceLog(getClass(), "fromGallery except " + except.getMessage());
                } finally {
                    if (imageCursor != null) imageCursor.close();
                }
            } else {
                try {
                    Bitmap bitmap=null;

                    Log.log(getClass(), "Bitmap MainActivity.mImageUri: " + MainActivity.mImageUri);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), MainActivity.mImageUri);
                        try {
                            bitmap = ImageDecoder.decodeBitmap(source);
                        } catch (Exception exception) {
                        }
                    } else {
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), MainActivity.mImageUri);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.log(getClass(), "Bitmap bitmap: " + bitmap);
                    Log.log(getClass(), "Bitmap VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
                    // resize
                    Bitmap resize = ThumbnailUtils.extractThumbnail(bitmap, 128, 128);

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    resize.compress(Bitmap.CompressFormat.PNG, 75, bytes);
                    Log.log(getClass(), "Bitmap DIRECTORY_PICTURES: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                    Log.log(getClass(), "Bitmap MainActivity.mImageUri.getPath(): " + MainActivity.mImageUri.getPath());

                    // The EXIF tag is read from the Uri's path; when the tag is absent,
                    // ORIENTATION_NORMAL is used, which maps to 0 degrees.
                    ExifInterface exif = new ExifInterface(MainActivity.mImageUri.getPath());
                    int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // ImageDecoder (Q and later) has already turned the bitmap by the EXIF tag.
                    int exifDegree = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 0 : exifOrientationToDegrees(exifOrientation);
                    Log.log(getClass(), "exifDegree: " + exifDegree);

                    fileForUpload = makeFile(resize, exifDegree);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return fileForUpload;
        }

        /**
         * Passes the bitmap through ImageUtil with 300, rotates it by the given degrees and writes
         * it as a PNG under a fixed name in the app's external Pictures directory. Because the
         * name is fixed, each call overwrites the last file. The File is returned even when
         * writing failed and only the exception was logged.
         */
        private File makeFile(Bitmap bitmap, int orientation) {
            final String FILE_NAME = "driver_photo02.png";

            Bitmap resize = ImageUtil.resizeBitmapImageFn(bitmap, 300);
            resize = ImageUtil.rotatedBitmap(resize, orientation);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            File directory = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File tempFile = new File(directory, FILE_NAME);

            try {
                if (tempFile.exists())tempFile.delete();

                tempFile.createNewFile();

                // PNG is lossless, so Bitmap.compress ignores the quality value 75.
                resize.compress(Bitmap.CompressFormat.PNG, 75, bytes);
                try (FileOutputStream stream = new FileOutputStream(tempFile)) {
                    stream.write(bytes.toByteArray());
                }

            } catch (FileNotFoundException fnfexcept) {
                Logging.TraceLog(getClass(), "makeFile FNFexcept " + fnfexcept.getMessage());
            } catch (IOException ioexcept) {
                Logging.TraceLog(getClass(), "makeFile IOexcept " + ioexcept.getMessage());
            } catch (Exception except) {
                Logging.TraceLog(getClass(), "makeFile except " + except.getMessage());
            } finally {
                bytes.reset();
                // The bitmap produced by the resize and rotate steps is recycled here, so it must
                // not be used after this method returns.
                resize.recycle();
            }
            return tempFile;
        }

        /**
         * Maps the three rotation tags to 90, 180 and 270; every other value, including the flip
         * and transpose tags, gives 0. For example, ORIENTATION_ROTATE_180 yields 180.
         */
        private int exifOrientationToDegrees(int exifOrientation)
        {
            int degree               = 0;

            if ( exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            {        degree = 90;}
            else if ( exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            { degree = 180;}
            else if ( exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
            { degree = 270;}

            return degree;
        }
    }


    /**
     * Gson target for the upload reply, so the field names must match the reply's keys. Gson
     * builds the object through the no-arg constructor, so keys missing from the reply keep these
     * defaults; a reply without "success" therefore reads as 1, a failure.
     */
    private static class UploadResult implements Serializable {
        private static final long serialVersionUID = -6329700350113797366L;
        private int success = 1;
        private String fileinfo = "";
        private String message = "";

        public UploadResult() {}

        public int getSuccess() {
            return success;
        }

        public void setSuccess(int success) {
            this.success = success;
        }

        public String getFileinfo() {
            return fileinfo;
        }

        public void setFileinfo(String fileinfo) {
            this.fileinfo = fileinfo;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}

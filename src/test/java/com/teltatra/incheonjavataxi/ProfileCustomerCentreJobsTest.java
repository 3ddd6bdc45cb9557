/*
 * Robolectric tests of the customer-centre and driver-profile screens opened from the left menu.
 * Each test logs in through Harness and selects a menu entry on MainActivity. The current screen
 * is then read from the host fragment's child container R.id.fragment_cus_root, and child() polls
 * until that screen is resumed. h.web records request paths and keeps inquiries, FAQs, photos and
 * profiles, so tests check both what the screen shows and what h.web stored. closeBeforeReply
 * holds h.web's monitor so that a request arrives but its reply waits until the screen is gone.
 */
package com.teltatra.incheonjavataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivaza.dao.DAOUser;
import com.google.gson.JsonObject;
import com.teltatra.incheonjavataxi.fra.FragmentCusAsk;
import com.teltatra.incheonjavataxi.fra.FragmentCusCenter;
import com.teltatra.incheonjavataxi.fra.FragmentCusFAQ;
import com.teltatra.incheonjavataxi.fra.FragmentCustAskForm;
import com.teltatra.incheonjavataxi.fra.FragmentCustAskView;
import com.teltatra.incheonjavataxi.fra.FragmentMyInfo;
import com.teltatra.incheonjavataxi.fra.FragmentMyInfoRoot;
import com.teltatra.incheonjavataxi.fra.FragmentMyInfoUpdate;
import com.teltatra.incheonjavataxi.item.ENUMLeftMenu;
import com.teltatra.incheonjavataxi.item.http.ItemHttpDriverInfo;
import com.teltatra.incheonjavataxi.util.LocalEncrypter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

// real pixels and image decoding for the photo job
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ProfileCustomerCentreJobsTest {

    /**
     * JUnit creates a new instance, and so a fresh Harness, for every test.
     */
    private final Harness h = new Harness();
    /**
     * Null until open() logs in; the helpers that read the screen need it set.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        h.up();
        // Two categories, codes "1" and "2", so popup position 1 picks code "2", as writeInquiry
        // and editInquiry assert.
        h.web.addAskCategory("1", "요금 문의");
        h.web.addAskCategory("2", "분실물");
    }

    @After
    public void tearDown() {
        h.down();
    }

    // ---- helpers ----

    /** Logs in and opens the entry of the left menu. */
    private void open(ENUMLeftMenu item) {
        main = h.loginToMain();
        // Position 0 is passed for every entry; which screen opens is chosen by item.getItem().
        main.onNavigationDrawerItemSelected(0, item.getItem());
    }

    private Fragment host() {
        // The menu screen placed in the activity's container; its own child manager holds the
        // screen being shown.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits for the host's shown screen to be of the given type, resumed, and returns it. */
    private <T extends Fragment> T child(Class<T> type) {
        // A one-element array, because the lambda can only capture effectively final locals; it
        // keeps the last fragment seen.
        Fragment[] f = new Fragment[1];
        assertTrue("no " + type.getSimpleName(), Harness.waitFor(() -> {
            Fragment c = host().getChildFragmentManager().findFragmentById(R.id.fragment_cus_root);
            f[0] = c;
            // Requires the fragment to be resumed with a view, so its views can be read and
            // clicked at once.
            return type.isInstance(c) && c.isResumed() && c.getView() != null;
        }, 10000));
        return type.cast(f[0]);
    }

    private static View view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    private boolean screenShows(String s) {
        return Harness.screenText(main).contains(s);
    }

    private static boolean toastIs(String s) {
        return s.equals(ShadowToast.getTextOfLatestToast());
    }

    /** Text of the latest toast in the titled layout (UI.showToast). */
    private static String titledToast() {
        // Returns null when there is no toast or it has no custom view, as with a plain text
        // toast, so callers must allow null.
        if (ShadowToast.getLatestToast() == null || ShadowToast.getLatestToast().getView() == null) return null;
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToastMessage)).getText().toString();
    }

    /** Picks an entry of the category popup the tap on the view opened. */
    private static void pick(View categoryView, int position) {
        // the popup opens once the categories have come
        assertTrue(Harness.waitFor(() -> {
            // Clicking is repeated inside the poll because the popup opens only after the
            // categories have arrived; earlier clicks show nothing.
            categoryView.performClick();
            return ShadowListPopupWindow.getLatestListPopupWindow() != null && ShadowListPopupWindow.getLatestListPopupWindow().isShowing();
        }, 5000));
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(position);
        Harness.idle(100);
    }

    private RecyclerView list(Fragment f, int id, int count) {
        RecyclerView list = (RecyclerView) view(f, id);
        // Waits for the exact count, then idles so that view holders are laid out before
        // findViewHolderForAdapterPosition is used.
        assertTrue("list of " + count, Harness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count, 10000));
        Harness.idle(100);
        return list;
    }

    /** Files an inquiry of the driver through the web API, as an earlier session of the app did. */
    private void ask(String code, String contents) throws Exception {
        // The driver id and the category code are run through LocalEncrypter and then URL-encoded;
        // the contents are only URL-encoded. encryption=1 is sent alongside them.
        String body = "encryption=1&memidx=" + URLEncoder.encode(LocalEncrypter.returnEncryptURLCode(Harness.DRIVER_ID), "UTF-8")
                + "&code=" + URLEncoder.encode(LocalEncrypter.returnEncryptURLCode(code), "UTF-8")
                + "&contents=" + URLEncoder.encode(contents, "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(h.web.base() + "/jvregdrivercomplaintsend_4.jsp").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Anything other than 200 fails the test before the screens are opened.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /**
     * The request reaches the stand-in, which holds its reply (its lock is taken here) until the
     * screen is closed and gone; then the reply comes, or with timedOut the request times out first.
     */
    private void closeBeforeReply(Fragment screen, String path, Runnable request, boolean timedOut) {
        synchronized (h.web) {
            // The earlier count lets a new arrival on the same path be told apart from old ones.
            long sent = h.web.received().stream().filter(path::equals).count();
            request.run();
            assertTrue(Harness.waitFor(() -> h.web.received().stream().filter(path::equals).count() > sent, 5000));
            view(screen, R.id.buttonPopClose).performClick();
            // getActivity() turns null once the fragment is detached, so the reply can only reach
            // a closed screen.
            assertTrue(Harness.waitFor(() -> screen.getActivity() == null, 5000));
            // Volley gives up after 2.5 s and one retry of 5 s
            if (timedOut) Harness.waitFor(() -> false, 9000);
        }
        // After the lock is released, the held reply (or the timeout) gets 1 s to reach the closed
        // screen.
        Harness.waitFor(() -> false, 1000);
    }

    private FragmentCusAsk openBoard() {
        open(ENUMLeftMenu.CUSCENTER);
        // Every board test goes through the customer centre and its board button, as a driver
        // would.
        view(child(FragmentCusCenter.class), R.id.buttonCusBoard).performClick();
        return child(FragmentCusAsk.class);
    }

    private static String storedPicture() {
        String profile = DAOUser.queryActivateUser(RuntimeEnvironment.getApplication()).getUserProfileString();
        // Parses the stored profile JSON with Gson and returns the picture path recorded for the
        // driver.
        return new com.google.gson.Gson().fromJson(profile, ItemHttpDriverInfo.class).getProfile().getPicture();
    }

    /** The bitmap the profile screen shows as the driver's picture, once it has come. */
    private static Bitmap shownPicture(Fragment info) {
        ImageView image = (ImageView) view(info, R.id.imageMyInfoPicture);
        // The result of the wait is ignored; if no bitmap came, this returns null and the caller's
        // assertion reports it.
        Harness.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 5000);
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** A 600×400 JPEG: top half red, bottom half blue. */
    private static File writeImage(String name, int exifOrientation) throws Exception {
        // Blue is painted over all of it, then the clip limits the red to rows 0 to 199, so the
        // top half is red and the bottom half blue.
        Bitmap b = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLUE);
        c.clipRect(0, 0, 600, 200);
        c.drawColor(Color.RED);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation tag is written into the saved JPEG, which is what the camera path reads
        // back.
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifOrientation));
        exif.saveAttributes();
        return f;
    }

    /** The media store's answer for a picked picture: its file and its orientation. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before a picked picture is resolved; query ignores its arguments and
         * always returns this path with id 1 and orientation 90.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.ORIENTATION});
            c.addRow(new Object[]{path, 1, 90});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // ---- customer centre ----

    @Test
    public void centreNumberShown() {
        open(ENUMLeftMenu.CUSCENTER);
        assertEquals("0321234567", text(child(FragmentCusCenter.class), R.id.textCallNumber));
    }

    @Test
    public void callCentreDialsIt() {
        open(ENUMLeftMenu.CUSCENTER);
        view(child(FragmentCusCenter.class), R.id.btnCallQuest).performClick();
        Intent call = null;
        // Drains every started intent and keeps the last ACTION_CALL, since other intents can be
        // started around it.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(i.getAction())) call = i;
        }
        assertNotNull(call);
        assertEquals("tel:0321234567", call.getDataString());
    }

    @Test
    public void faqCategoriesAndEntries() {
        // Two entries in category "10" and one in "20"; the first category is listed first, so it
        // shows 2 entries.
        h.web.addFaq("10", "요금", "기본요금은?", "3,800원입니다.");
        h.web.addFaq("10", "요금", "심야할증은?", "20%입니다.");
        h.web.addFaq("20", "분실물", "분실물은 어디로?", "센터로 연락하세요.");
        open(ENUMLeftMenu.CUSCENTER);
        view(child(FragmentCusCenter.class), R.id.buttonCusFaQ).performClick();
        FragmentCusFAQ faq = child(FragmentCusFAQ.class);
        list(faq, R.id.faq_cardList, 2);
        assertTrue(Harness.waitFor(() -> screenShows("기본요금은?") && screenShows("20%입니다."), 5000));

        // Position 1 is the second category, which lists only its single entry.
        pick(view(faq, R.id.textCusFaQKind), 1);
        assertEquals("분실물", text(faq, R.id.textCusFaQKind));
        list(faq, R.id.faq_cardList, 1);
        assertTrue(Harness.waitFor(() -> screenShows("분실물은 어디로?") && !screenShows("기본요금은?"), 5000));

        // closed before the entries or their error come: nothing breaks
        String entries = "/jvregdriverfaqlist_4.jsp";
        // First the screen closes while the reply is held; then a reopened screen closes and its
        // request times out. Each time the centre screen must come back.
        closeBeforeReply(faq, entries, () -> pick(view(faq, R.id.textCusFaQKind), 0), false);
        view(child(FragmentCusCenter.class), R.id.buttonCusFaQ).performClick();
        FragmentCusFAQ again = child(FragmentCusFAQ.class);
        list(again, R.id.faq_cardList, 2);
        closeBeforeReply(again, entries, () -> pick(view(again, R.id.textCusFaQKind), 1), true);
        child(FragmentCusCenter.class);
    }

    @Test
    public void inquiryPagesAppendOnScroll() throws Exception {
        // Thirteen inquiries; the first page holds 10 and the newest appears in it.
        for (int i = 1; i <= 13; i++) ask("1", "문의 " + i);
        RecyclerView list = list(openBoard(), R.id.ask_cardList, 10);
        assertTrue(screenShows("문의 13"));

        // the next page fails once (no server): the next scroll to the end asks for it again
        h.web.stop();
        list.fling(0, 5000);
        Harness.waitFor(() -> false, 1000);
        h.web.start();
        list.fling(0, -5000);
        Harness.waitFor(() -> false, 1000);
        list.fling(0, 5000);
        assertTrue(Harness.waitFor(() -> list.getAdapter().getItemCount() == 13, 10000));
        // Two list requests reached h.web: the first page and the retried second page.
        assertEquals(2, h.web.received().stream().filter(p -> p.equals("/jvregdrivercomplaintlist_URL.jsp")).count());
        // the list moves on to the first appended row
        assertTrue(Harness.waitFor(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                && ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() >= 10, 5000));
    }

    @Test
    public void inquiryDetail() throws Exception {
        ask("2", "지갑을 두고 내렸어요");
        ask("1", "요금이 이상해요");
        // The first inquiry filed is marked answered; newest first puts it at position 1, and an
        // answered inquiry hides the update button.
        h.web.answer("1");
        FragmentCusAsk board = openBoard();
        RecyclerView list = list(board, R.id.ask_cardList, 2);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        FragmentCustAskView answered = child(FragmentCustAskView.class);
        assertTrue(Harness.waitFor(() -> "분실물".equals(text(answered, R.id.textCusFaQKind)), 5000));
        assertEquals("지갑을 두고 내렸어요", text(answered, R.id.editTextViewForm));
        assertEquals(View.GONE, view(answered, R.id.buttonAskUpdate).getVisibility());
        view(answered, R.id.buttonAskClose).performClick();

        list(child(FragmentCusAsk.class), R.id.ask_cardList, 2).findViewHolderForAdapterPosition(0).itemView.performClick();
        FragmentCustAskView open = child(FragmentCustAskView.class);
        assertTrue(Harness.waitFor(() -> "요금 문의".equals(text(open, R.id.textCusFaQKind)), 5000));
        assertEquals("요금이 이상해요", text(open, R.id.editTextViewForm));
        assertEquals(View.VISIBLE, view(open, R.id.buttonAskUpdate).getVisibility());
        // Updating an open inquiry opens the form already filled with its contents.
        view(open, R.id.buttonAskUpdate).performClick();
        FragmentCustAskForm form = child(FragmentCustAskForm.class);
        assertEquals("요금이 이상해요", text(form, R.id.editTextWriteForm));
        assertEquals(View.VISIBLE, view(form, R.id.buttonAskUpdate).getVisibility());
    }

    @Test
    public void writeInquiry() {
        view(openBoard(), R.id.buttonAskMyBoard).performClick();
        FragmentCustAskForm form = child(FragmentCustAskForm.class);
        // The placeholder shown until a category is picked; the form is ready once it shows.
        String need = main.getString(R.string.text_custype_category_need);
        assertTrue(Harness.waitFor(() -> need.equals(text(form, R.id.textCusFaQKind)), 5000));

        ((EditText) view(form, R.id.editTextWriteForm)).setText("영수증이 안 나와요");
        view(form, R.id.buttonAskMyBoard).performClick();
        // Submitting without a category is refused on the screen, before any request.
        assertTrue(toastIs("분류를 선택해주세요."));
        pick(view(form, R.id.textCusFaQKind), 1);
        assertEquals("분실물", text(form, R.id.textCusFaQKind));
        view(form, R.id.buttonAskMyBoard).performClick();
        assertTrue(Harness.waitFor(() -> toastIs("글쓰기 성공했습니다."), 10000));
        assertEquals(1, h.web.inquiries().size());
        JsonObject stored = h.web.inquiries().get(0);
        assertEquals("2", stored.get("categorycode").getAsString());
        assertEquals("영수증이 안 나와요", stored.get("detailcontents").getAsString());
        FragmentCusAsk board = child(FragmentCusAsk.class);
        list(board, R.id.ask_cardList, 1);
        assertTrue(Harness.waitFor(() -> screenShows("영수증이 안 나와요"), 5000));

        // the stand-in refuses blank contents with its own message
        view(board, R.id.buttonAskMyBoard).performClick();
        FragmentCustAskForm again = child(FragmentCustAskForm.class);
        assertTrue(Harness.waitFor(() -> need.equals(text(again, R.id.textCusFaQKind)), 5000));
        pick(view(again, R.id.textCusFaQKind), 0);
        ((EditText) view(again, R.id.editTextWriteForm)).setText("   ");
        view(again, R.id.buttonAskMyBoard).performClick();
        assertTrue(Harness.waitFor(() -> toastIs("문의 유형과 내용을 확인해 주세요."), 10000));
        assertEquals(1, h.web.inquiries().size());

        // the form closed before the reply: nothing breaks, the inquiry is kept
        view(child(FragmentCusAsk.class), R.id.buttonAskMyBoard).performClick();
        FragmentCustAskForm late = child(FragmentCustAskForm.class);
        assertTrue(Harness.waitFor(() -> need.equals(text(late, R.id.textCusFaQKind)), 5000));
        pick(view(late, R.id.textCusFaQKind), 0);
        ((EditText) view(late, R.id.editTextWriteForm)).setText("늦은 문의");
        // The reply comes after the form is gone, but h.web has already stored the inquiry, so
        // there are 2.
        closeBeforeReply(late, "/jvregdrivercomplaintsend_4.jsp", () -> view(late, R.id.buttonAskMyBoard).performClick(), false);
        assertEquals(2, h.web.inquiries().size());
    }

    @Test
    public void editInquiry() throws Exception {
        ask("1", "요금이 이상해요");
        list(openBoard(), R.id.ask_cardList, 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        view(child(FragmentCustAskView.class), R.id.buttonAskUpdate).performClick();
        FragmentCustAskForm form = child(FragmentCustAskForm.class);
        assertTrue(Harness.waitFor(() -> "요금 문의".equals(text(form, R.id.textCusFaQKind)), 5000));

        // Picking position 1 changes the category to code "2" along with the new text.
        pick(view(form, R.id.textCusFaQKind), 1);
        ((EditText) view(form, R.id.editTextWriteForm)).setText("지갑을 두고 내렸어요");
        view(form, R.id.buttonAskUpdate).performClick();
        assertTrue(Harness.waitFor(() -> toastIs(main.getString(R.string.text_cust_ask_update_success)), 10000));
        JsonObject stored = h.web.inquiries().get(0);
        assertEquals("지갑을 두고 내렸어요", stored.get("detailcontents").getAsString());
        // the category the screen asks for is sent
        assertEquals("2", stored.get("categorycode").getAsString());
        list(child(FragmentCusAsk.class), R.id.ask_cardList, 1);
        assertTrue(Harness.waitFor(() -> screenShows("지갑을 두고 내렸어요"), 5000));

        // the form closed before the reply, which then fails: nothing breaks
        list(child(FragmentCusAsk.class), R.id.ask_cardList, 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        view(child(FragmentCustAskView.class), R.id.buttonAskUpdate).performClick();
        FragmentCustAskForm late = child(FragmentCustAskForm.class);
        assertTrue(Harness.waitFor(() -> "분실물".equals(text(late, R.id.textCusFaQKind)), 5000));
        // The update request times out after the form has closed.
        closeBeforeReply(late, "/jvregdrivercomplaintreplace_4.jsp", () -> view(late, R.id.buttonAskUpdate).performClick(), true);
    }

    // ---- my info ----

    @Test
    public void profileShown() {
        // A 40×30 PNG is stored under the driver's picture path, and the shown bitmap keeps its
        // width of 40.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        h.web.addPhoto(Harness.DRIVER_ID, "/drvpic/02_1234_1.png", png.toByteArray());
        open(ENUMLeftMenu.MYPROFILE);
        FragmentMyInfo info = child(FragmentMyInfo.class);
        assertEquals("홍길동", text(info, R.id.textMyInfoName));
        assertEquals("쏘나타", text(info, R.id.textMyInfoCarType));
        assertEquals("12가3456", text(info, R.id.textMyInfoCarNumber));
        assertEquals("안녕하세요", text(info, R.id.textMyInfoGreeting));
        Bitmap shown = shownPicture(info);
        assertNotNull(shown);
        assertEquals(40, shown.getWidth());
    }

    @Test
    public void changePhoto() throws Exception {
        open(ENUMLeftMenu.MYPROFILE);
        FragmentMyInfo before = child(FragmentMyInfo.class);
        FragmentMyInfoRoot root = (FragmentMyInfoRoot) host();

        // gallery: the media store gives the file and a 90° orientation -> 300x200 -> rotated 200x300
        Gallery.path = writeImage("picked.jpg", ExifInterface.ORIENTATION_NORMAL).getPath();
        Robolectric.setupContentProvider(Gallery.class, "media.test");
        // Calls the result hook directly, as the gallery picker would on return.
        root.onActivityResult(FragmentMyInfoRoot.REQUEST_GALLERY, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media.test/images/1")));
        // Waits for both the upload request and the new picture path in the stored profile.
        assertTrue(Harness.waitFor(() -> h.web.received().contains("/drvpic/jvregFileNewUpload_4.jsp")
                && storedPicture() != null && !storedPicture().isEmpty(), 15000));
        byte[] png = h.web.photo(storedPicture());
        assertNotNull(png);
        Bitmap up = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(200, up.getWidth());
        assertEquals(300, up.getHeight());
        FragmentMyInfo after = child(FragmentMyInfo.class);
        // After the upload the profile screen is rebuilt as a new instance showing the new
        // picture.
        assertNotSame(before, after);
        Bitmap shown = shownPicture(after);
        assertNotNull(shown);
        assertEquals(200, shown.getWidth());

        // camera: the picture written to mImageUri, EXIF 90°
        String first = storedPicture();
        // mImageUri is static state on MainActivity that the camera result reads; here the turn
        // comes from the file's EXIF tag.
        MainActivity.mImageUri = Uri.fromFile(writeImage("camera.jpg", ExifInterface.ORIENTATION_ROTATE_90));
        root.onActivityResult(FragmentMyInfoRoot.REQUEST_CAMERA, Activity.RESULT_OK, null);
        assertTrue(Harness.waitFor(() -> !first.equals(storedPicture()), 15000));
        png = h.web.photo(storedPicture());
        up = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(128, up.getWidth());
        // the red top is turned to the right side
        assertTrue(Color.red(up.getPixel(120, 64)) > 200 && Color.blue(up.getPixel(120, 64)) < 60);
        assertTrue(Color.blue(up.getPixel(8, 64)) > 200 && Color.red(up.getPixel(8, 64)) < 60);

        // the centre keeps the new picture on the profile: a greeting edit's reply carries it
        String uploaded = storedPicture();
        view(child(FragmentMyInfo.class), R.id.buttonMyInfoGreeting).performClick();
        FragmentMyInfoUpdate greet = child(FragmentMyInfoUpdate.class);
        ((EditText) view(greet, R.id.textViewTitleEdit)).setText("반갑습니다");
        view(greet, R.id.buttonProfileUpdate).performClick();
        assertTrue(Harness.waitFor(() -> "운전자 정보를 수정완료했습니다".equals(titledToast()), 10000));
        assertEquals(uploaded, storedPicture());

        // failures: no readable picture, then no server
        ShadowToast.reset();
        // A file that is not an image makes the camera path fail with the upload-failure toast.
        File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.jpg");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not a picture".getBytes(StandardCharsets.US_ASCII));
        }
        MainActivity.mImageUri = Uri.fromFile(junk);
        root.onActivityResult(FragmentMyInfoRoot.REQUEST_CAMERA, Activity.RESULT_OK, null);
        String failure = main.getString(R.string.upload_image_failure);
        assertTrue(Harness.waitFor(() -> toastIs(failure), 15000));
        ShadowToast.reset();
        // With h.web stopped, a valid gallery pick fails at upload with the same toast, and the
        // profile screen stays.
        h.web.stop();
        root.onActivityResult(FragmentMyInfoRoot.REQUEST_GALLERY, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media.test/images/1")));
        assertTrue(Harness.waitFor(() -> toastIs(failure), 15000));
        child(FragmentMyInfo.class);
    }

    @Test
    public void editProfileField() {
        open(ENUMLeftMenu.MYPROFILE);
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        view(child(FragmentMyInfo.class), R.id.buttonMyInfoCarNumber).performClick();
        FragmentMyInfoUpdate edit = child(FragmentMyInfoUpdate.class);
        assertEquals("12가3456", text(edit, R.id.textViewTitleEdit));
        // The edit screen opens filled with the current value and shows the soft keyboard.
        assertTrue(shadowOf(imm).isSoftInputVisible());

        ((EditText) view(edit, R.id.textViewTitleEdit)).setText("34나5678");
        view(edit, R.id.buttonProfileUpdate).performClick();
        assertTrue(Harness.waitFor(() -> "운전자 정보를 수정완료했습니다".equals(titledToast()), 10000));
        // The new number is checked both in h.web's stored profile and on the rebuilt profile
        // screen.
        assertEquals("34나5678", h.web.profile(Harness.DRIVER_ID).get("driverNumber").getAsString());
        FragmentMyInfo info = child(FragmentMyInfo.class);
        assertEquals("34나5678", text(info, R.id.textMyInfoCarNumber));
        // the keyboard goes with the edit screen
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // closed before the reply: nothing breaks
        view(info, R.id.buttonMyInfoCarNumber).performClick();
        FragmentMyInfoUpdate late = child(FragmentMyInfoUpdate.class);
        // The reply is held until the edit screen has closed; the profile screen must come back.
        closeBeforeReply(late, "/jvregdriverinfomod_4.jsp", () -> view(late, R.id.buttonProfileUpdate).performClick(), false);
        info = child(FragmentMyInfo.class);

        view(info, R.id.buttonMyInfoGreeting).performClick();
        FragmentMyInfoUpdate greet = child(FragmentMyInfoUpdate.class);
        ((EditText) view(greet, R.id.textViewTitleEdit)).setText("반갑습니다");
        h.web.stop();
        view(greet, R.id.buttonProfileUpdate).performClick();
        // With h.web stopped, the failure appears as a titled toast whose text starts with ERR.
        assertTrue(Harness.waitFor(() -> titledToast() != null && titledToast().startsWith("ERR"), 15000));
    }
}

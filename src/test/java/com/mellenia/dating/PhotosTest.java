/*
 * Robolectric tests of the own-photo tab, run against a server seeded so Clara can log in.
 * openPhotos builds a fresh ProfileActivity each time, so a second call shows what the server
 * stored rather than the screen's local state. The tab's ListView holds a header row at child 0,
 * with tiles for uploads and photos under moderation, and the following children are grid rows of
 * tiles. grid and header read those rows, dialogView reaches the views of a shown dialog, and edit
 * drives PhotoEditDialog. The tests cover an upload from the gallery result through its progress
 * to moderation, reordering and removal, and opening each photo full size.
 */
package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.inbox.Image;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/**
 * The own photos on ProfileActivity's photo tab: the grid, each tile opening its photo full size,
 * and the moderation header, an upload picked in AddPhotoDialog, and PhotoEditDialog's "set as
 * main" and "remove".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest extends ServerTest {

    /**
     * Runs once for the class; the started server is kept in server for every test here.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // Clara, who has three photos, can log in (clara/clara123).
        final JSONObject seed = AppDriver.seed();
        // The third user in the seed array gets the login clara and the password clara123.
        seed.getJSONArray("users").getJSONObject(2).put("login", "clara").put("password", "clara123");
        // The seed is passed along with the first argument, 0.
        server = AppDriver.startServer(0, seed);
    }

    /** A picture of that size as a file the picker could hand back. */
    static Uri pictureFile(int width, int height) throws Exception {
        // Every call writes the same pick.png in the cache directory, so a new picture replaces
        // the one before.
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB_8888 bitmap of the asked size is written as PNG; being lossless, PNG
            // ignores the quality of 100.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The profile, reloaded, then its photo tab. */
    private static ProfileActivity openPhotos() {
        // setup takes the activity through create, start and resume, and the wait for info_group
        // shows the profile has loaded.
        final ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        AppDriver.waitUntil("the reloaded profile", () -> screen.findViewById(R.id.info_group).isShown());
        ((com.google.android.material.tabs.TabLayout) screen.findViewById(R.id.tabs_group))
                .getTabAt(1).select();
        // Tab 1 is the photo tab; the list only appears once its fragment is in place.
        AppDriver.waitUntil("the photo grid", () -> screen.findViewById(R.id.list) != null);
        return screen;
    }

    /** The photos in the grid, in its order. */
    private static List<Image> grid(ProfileActivity screen) {
        final ListView list = screen.findViewById(R.id.list);
        final List<Image> photos = new ArrayList<>();
        // Row 1 is the first grid row, since child 0 is the header.
        for (int row = 1; row < list.getChildCount(); row++) {
            final ViewGroup cells = (ViewGroup) list.getChildAt(row);
            for (int i = 0; i < cells.getChildCount(); i++) {
                // A row may hold hidden cells beyond the last photo, and those are skipped.
                if (cells.getChildAt(i).getVisibility() == View.VISIBLE) {
                    // Each tile's edit button carries its Image as the view tag.
                    photos.add((Image) cells.getChildAt(i).findViewById(R.id.edit_btn).getTag());
                }
            }
        }
        return photos;
    }

    /** The tiles above the grid: uploads and photos under moderation, as their texts. */
    private static List<String> header(ProfileActivity screen) {
        // Child 0 of the list is the header row, and each of its tiles shows its state in
        // progress_text.
        final ViewGroup header = (ViewGroup) ((ListView) screen.findViewById(R.id.list)).getChildAt(0);
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < header.getChildCount(); i++) {
            texts.add(((TextView) header.getChildAt(i).findViewById(R.id.progress_text)).getText().toString());
        }
        return texts;
    }

    private static View dialogView(ProfileActivity screen, String tag, int id) {
        // The dialog must be showing under that tag, because its Dialog is asked for the view.
        final DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getDialog().findViewById(id);
    }

    @Test
    public void aPickedPhotoIsUploadedAndWaitsForModeration() throws Exception {
        ProfileTest.loginAs("david", "david123");
        final ProfileActivity screen = openPhotos();
        // David starts with one approved photo.
        AppDriver.waitUntil("the own photo", () -> grid(screen).size() == 1);
        AppDriver.click(screen, R.id.add_photo_btn);
        AppDriver.waitUntil("the chooser", () -> screen.getSupportFragmentManager().findFragmentByTag("addPhoto") != null);
        assertTrue(dialogView(screen, "addPhoto", R.id.gallery_btn).performClick());
        // The shadow records the gallery intent started for a result; that same intent is used to
        // feed back an 800 by 600 picture as if picked.
        final Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(pictureFile(800, 600)));
        AppDriver.waitUntil("the preview", () -> dialogView(screen, "addPhoto", R.id.preview_group).isShown());
        assertTrue(dialogView(screen, "addPhoto", R.id.upload_btn).performClick());
        // Upload starts the upload at once, so the header shows a single tile at 0%.
        assertEquals(Arrays.asList("Uploading 0%"), header(screen));
        final EditPhotosFragment photos = (EditPhotosFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.content_fragment);
        // The URI under upload comes from the app's upload listener, so progress can be reported
        // for it directly.
        final Uri upload = App.getUploadListener().getUris().iterator().next();
        // 1 of 3 is 33.3%, shown as 33%, so the percentage is cut down rather than rounded up.
        photos.updateUploadProgress(upload, 1, 3);
        assertEquals("Uploading 33%", header(screen).get(0));
        // 45,000,000 of 60,000,000 is 75%, but 45,000,000 times 100 exceeds the range of an int,
        // so "75%" only shows if the percentage is worked out without that overflow.
        photos.updateUploadProgress(upload, 45_000_000, 60_000_000);
        assertEquals("Uploading 75%", header(screen).get(0));
        // When the upload ends, the tile changes to the on_moderation text instead of joining the
        // grid.
        AppDriver.waitUntil("the moderation state", () -> header(screen).get(0)
                .equals(screen.getString(R.string.on_moderation)));

        // Shown again from the server: the grid keeps the approved photo, the header the new one.
        final ProfileActivity again = openPhotos();
        // Reloaded from the server, the new photo appears only in the header.
        AppDriver.waitUntil("the reloaded photos", () -> header(again).size() == 1);
        AppDriver.screenshot(again, new File("target/photos.png"));
        assertEquals(1, grid(again).size());
    }

    @Test
    public void theEditorSetsTheMainPhotoAndRemovesOne() throws Exception {
        ProfileTest.loginAs("anna", "anna123");
        final ProfileActivity screen = openPhotos();
        // Anna has two photos.
        AppDriver.waitUntil("the own photos", () -> grid(screen).size() == 2);
        final Image second = grid(screen).get(1);
        // Setting the second photo as main moves it to the front, compared by id.
        edit(screen, 1, R.id.set_main_btn);
        AppDriver.waitUntil("the new order", () -> grid(screen).get(0).getId() == second.getId());
        // Tile 1 is now the former first photo, and that is the one removed.
        edit(screen, 1, R.id.remove_btn);
        AppDriver.waitUntil("one photo left", () -> grid(screen).size() == 1);

        final ProfileActivity again = openPhotos();
        // The fresh screen checks that the server kept both the new order and the removal.
        AppDriver.waitUntil("the photo from the server", () -> grid(again).size() == 1
                && grid(again).get(0).getId() == second.getId());
    }

    @Test
    public void eachOwnPhotoOpensFullSize() throws Exception {
        ProfileTest.loginAs("clara", "clara123");
        // Each photo gets a fresh screen, because opening one replaces the grid with the pager.
        for (int i = 0; i < 3; i++) {
            final ProfileActivity screen = openPhotos();
            AppDriver.waitUntil("the own photos", () -> grid(screen).size() == 3);
            ((ViewGroup) ((ListView) screen.findViewById(R.id.list)).getChildAt(1)).getChildAt(i).performClick();
            // Tile i of the first grid row opens the pager with the counter counting from 1, so
            // tile 0 shows "1/3".
            final String shown = (i + 1) + "/3";
            AppDriver.waitUntil("photo " + shown, () -> screen.findViewById(R.id.photos_pager) != null
                    && AppDriver.screenText(screen).contains(shown));
        }
    }

    /** Opens PhotoEditDialog on the n-th photo of the grid and clicks the button. */
    private static void edit(ProfileActivity screen, int n, int button) {
        // Row 1 is the first grid row. On each poll the wait below clicks the edit button until
        // the dialog tagged editPhoto is found; a click that a listener handles returns true and
        // so keeps the wait going.
        final ViewGroup row = (ViewGroup) ((ListView) screen.findViewById(R.id.list)).getChildAt(1);
        // The edit buttons take one click in half a second, a user's pace.
        AppDriver.waitUntil("the editor", () -> screen.getSupportFragmentManager().findFragmentByTag("editPhoto") != null
                || !row.getChildAt(n).findViewById(R.id.edit_btn).performClick());
        // The button must have a click listener, or the assertion fails.
        assertTrue(dialogView(screen, "editPhoto", button).performClick());
        // Waiting for the dialog to close keeps the next edit from finding this dialog still under
        // the same tag.
        AppDriver.waitUntil("the editor to close", () -> screen.getSupportFragmentManager().findFragmentByTag("editPhoto") == null);
    }
}

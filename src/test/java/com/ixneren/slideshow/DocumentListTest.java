/*
 * Robolectric tests that drive the main screen's document list, which lists slideshows and may
 * also list ad cells. The first test makes two slideshows and taps one to open it in the editor.
 * It then backs out, selects both with long presses, and deletes them through the action-mode menu
 * and a confirmation dialog. The second test fills a tall screen with twenty slideshows and cached
 * offers, then taps every cell. Each tap either starts another activity or opens the editor. After
 * each action the tests call idle or idleFor before asserting, so that work queued on the main
 * looper has run.
 */
package com.ixneren.slideshow;

import static com.ixneren.slideshow.SlideshowFixtures.idle;
import static com.ixneren.slideshow.SlideshowFixtures.idleFor;
import static com.ixneren.testing.Views.findAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ixneren.ads.lib.HouseAdScreensTest;
import com.ixneren.photosuite.editor.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentListTest {

    /** The document cells: toggle cells hold the check mark view. */
    private static List<View> documentCells(MainActivity activity) {
        // The test getParent() == v keeps only the view that directly holds the check mark.
        // findViewById also searches descendants, so without that test the list and row containers
        // above each cell would match too. isShown drops cells that are laid out but hidden.
        return findAll(activity.getWindow().getDecorView(), v -> v.isShown() && v.findViewById(R.id.check) != null
                && v.findViewById(R.id.check).getParent() == v);
    }

    @Test
    public void showsTwoSlideshowsOpensOneAndDeletesBothInActionMode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String first = SlideshowFixtures.makeSlideshow(context, 1);
        String second = SlideshowFixtures.makeSlideshow(context, 2);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        List<View> cells = documentCells(activity);
        // One cell for each of the two slideshows made above.
        assertEquals(2, cells.size());

        // A tap opens the slideshow in the editor, after the list's short delay.
        cells.get(0).performClick();
        // Advances the clock by 200 ms so the list's delayed open has run before the editor is
        // read.
        idleFor(200);
        SlideshowEditorFragment editor = activity.getEditor();
        // The order of the cells is not fixed, so the opened id only has to be one of the two.
        assertTrue(new HashSet<>(Arrays.asList(first, second)).contains(editor.documentId));
        activity.onBackPressed();
        idle();
        assertNull(activity.getEditor());

        // Long presses select both; action mode deletes them after the confirmation.
        cells = documentCells(activity);
        cells.get(0).performLongClick();
        documentCells(activity).get(1).performLongClick();
        idle();
        assertEquals(2, activity.getDocumentList().getSelectedCount());
        // The delete action is found by its label among every TextView in the window. Exactly one
        // must match, the action-mode item.
        List<View> delete = findAll(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && activity.getString(R.string.menu_delete).contentEquals(((TextView) v).getText()));
        assertEquals(1, delete.size());
        delete.get(0).performClick();
        // The latest alert dialog is the delete confirmation, and its positive button confirms the
        // deletion.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Deletion removes both slideshow directories, empties the list and clears the selection
        // count.
        assertFalse(SlideshowFiles.slideshowDirExists(context, first));
        assertFalse(SlideshowFiles.slideshowDirExists(context, second));
        assertEquals(0, documentCells(activity).size());
        assertEquals(0, activity.getDocumentList().getSelectedCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void anOffersCellOpensItsStorePageAndTheFaceEditorsCellTheEditor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HouseAdScreensTest.startWithCachedOffers(context);   // offers: the face editor and a game
        // The collage maker's and face changer's cells are switched off; the list places the other two.
        AppPreferences.getInstance(context).setShowMoviePlayAd(false);
        AppPreferences.getInstance(context).setFullScreenAdAfterCreate(false);
        // Twenty slideshows give the list enough rows to place the two ad cells among them. The
        // tall screen qualifier lets every cell be laid out and shown, so documentCells can reach
        // each one.
        for (int i = 0; i < 20; i++) {
            SlideshowFixtures.makeSlideshow(context, 1);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Removes the permission request from the queue of started intents, so that later reads
        // see only intents started by the taps.
        shadowOf(activity).getNextStartedActivity();   // the permission request at start

        // Each cell tapped: a slideshow opens in the editor, an ad cell starts what it promotes.
        List<Intent> started = new ArrayList<>();
        for (View cell : documentCells(activity)) {
            cell.performClick();
            idleFor(200);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // A tap that starts no activity must have hit a slideshow cell. The editor must then
            // be open, and back closes it before the next cell is tapped.
            if (intent != null) {
                started.add(intent);
            } else {
                assertTrue(activity.getEditor() != null);
                activity.onBackPressed();
                idle();
            }
        }
        // Exactly two cells start something, one for each offer left on.
        assertEquals(2, started.size());
        // Sorting by action fixes the order. "android.intent.action.VIEW" sorts before
        // "com.ixneren.faceeditor.EDIT" because 'a' < 'c', so the store page comes first.
        started.sort(Comparator.comparing(Intent::getAction));
        assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
        // The data must be the game's store page with more query parameters after the package
        // name.
        assertTrue(started.get(0).getDataString().startsWith("https://play.google.com/store/apps/details?id=com.example.game&"));
        // The offered package is recorded in the default preferences under
        // incentivized_download_offered.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("incentivized_download_offered", "").contains("com.example.game"));
        assertEquals("com.ixneren.faceeditor.EDIT", started.get(1).getAction());
        // The face editor's action resolves through the package manager to EditorActivity, so this
        // app's own editor handles it.
        assertEquals(EditorActivity.class.getName(), context.getPackageManager()
                .resolveActivity(started.get(1), 0).activityInfo.name);
    }
}

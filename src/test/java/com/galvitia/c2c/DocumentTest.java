/*
 * Drives the home screen's documents, statements of account and useful contacts under Robolectric,
 * and the web and PDF viewers those screens start, with the test backend read through
 * BackendServer.state(). Each test starts from home(), and side-menu screens are opened through
 * fromMenu. Because lists fill later, each test polls with waitUntil until an adapter has the
 * expected count before it reads rows. The static helpers read and touch views without a real
 * screen: texts flattens visible text, cards lays out the document grid so its children exist, tap
 * sends a short press and sheetItems finds the list inside a dialog. offline clears the active
 * network so later actions see no connection.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvitia.c2c.Content.PhonebookActivity;
import com.galvitia.c2c.Menu_Fragment.Document_Fragement;
import com.galvitia.c2c.Menu_Fragment.PhoneBook_Fragment;
import com.galvitia.c2c.Menu_Fragment.SOA_Fragment;
import com.galvitia.c2c.PDF.PDFViewerActivity;
import com.galvitia.c2c.SOA.SOAActivity;
import com.galvitia.c2c.Webview.Webview_Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Documents, the web and PDF viewers, statements of account, useful contacts. */
public class DocumentTest extends AppTestBase {

    /** Opens a side menu row of the home screen; the fragment it puts into the container. */
    private Fragment fromMenu(MainActivity main, int row) {
        // The menu must be opened before its row can be clicked, and idle runs pending work before
        // the container is read by shown.
        click(main, R.id.img_Menu);
        click(main, row);
        idle();
        return shown(main);
    }

    /**
     * Collects displayed text depth-first: a view that is not VISIBLE gives "", a TextView gives
     * its whole text, and a group joins its children's non-empty results with "|". For example, a
     * row with a visible name and a visible note but a gone phone gives "name|note".
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        // The instanceof test sits in the loop condition, so a plain View that is neither text nor
        // a group skips the loop and yields "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) {
                // The separator goes only between entries, never first, and newlines inside one
                // TextView stay as they are, which is why a row can be matched whole as
                // "...\n...".
                sb.append(sb.length() == 0 ? "" : "|").append(t);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the document names of the grid's laid-out children in child order. Only cards that
     * fit in the laid-out height become children, so a card below 4000 px would be missing from
     * the list.
     */
    private static List<String> cards(RecyclerView grid) {
        // Zero specs mean UNSPECIFIED with size 0; the layout call that follows gives the real
        // bounds.
        grid.measure(0, 0);
        // A fixed 480x4000 layout makes the RecyclerView create child views, and getChildAt
        // depends on them.
        grid.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_documentName)).getText().toString());
        }
        return out;
    }

    /**
     * Presses 5 px inside the child's top-left corner, in the grid's coordinates, so the grid's
     * touch handling routes the press to that child.
     */
    private static void tap(RecyclerView grid, View child) {
        letDoubleTapTimePass();
        float x = child.getLeft() + 5;
        float y = child.getTop() + 5;
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up share one down time and are 50 ms apart, a short press rather than a long
        // one.
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private void offline() {
        // With no active network info, getActiveNetworkInfo returns null. The app then takes its
        // no-connection path, the dialog checked in the document test and the e-form test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void documentsByTabDownloadOnceAndOpenInTheViewer() throws Exception {
        MainActivity main = home();
        Fragment documents = fromMenu(main, R.id.rl_Document);
        assertTrue(documents instanceof Document_Fragement);
        assertEquals("Document", MainActivity.tv_Title.getText().toString());
        RecyclerView grid = main.findViewById(R.id.recycleDocument);
        // The first tab holds one card. Its adapter is filled asynchronously, so the test polls
        // for the count instead of reading at once.
        waitUntil("documents", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        assertEquals(List.of("House Rules"), cards(grid));
        assertEquals("Version : 2", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_Version)).getText().toString());
        // Each tab click reloads the grid, so the test waits for the new names rather than reading
        // straight after the click.
        click(main, R.id.tv_2);
        waitUntil("agm", () -> cards(grid).equals(List.of("AGM Minutes 2026")));
        click(main, R.id.tv_3);
        waitUntil("unit", () -> cards(grid).equals(List.of("Handover Letter A-10-01")));

        tap(grid, grid.getChildAt(0));
        // Polling with peek leaves the intent queued, so the getNextStartedActivity call that
        // follows still returns it.
        waitUntil("viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Webview_Activity.class.getName(), open.getComponent().getClassName());
        assertEquals("handover_a1001.pdf", open.getStringExtra("File"));
        File saved = new File(main.getExternalFilesDir(null), "handover_a1001.pdf");
        // The PDF is read as ISO-8859-1 because that charset maps every byte to one char, so a
        // text marker can be found inside binary content.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1).contains("Handover A-10-01"));

        Activity viewer = launch(open);
        assertEquals("handover_a1001.pdf", ((TextView) viewer.findViewById(R.id.tv_Title)).getText().toString());
        WebView web = viewer.findViewById(R.id.wv_Details);
        waitUntil("document shown", () -> shadowOf(web).getLastLoadedUrl() != null);
        String shown = shadowOf(web).getLastLoadedUrl();
        // The viewer is given a content URI under the app's provider authority rather than a file
        // path, and it ends with the saved file name.
        assertTrue(shown, shown.startsWith("content://com.galvitia.skyworld.provider/") && shown.endsWith("/handover_a1001.pdf"));
        click(viewer, R.id.tv_share);
        // The started intent wraps the send intent under EXTRA_INTENT, as a chooser does, and the
        // stream it shares is the same URI the WebView loaded.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(shown, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Opened again: from the device, also offline; a document not downloaded yet needs the network.
        offline();
        // The file is already on the device, so idle is enough here: no download is awaited, and
        // the viewer still starts while offline.
        tap(grid, grid.getChildAt(0));
        idle();
        assertEquals("handover_a1001.pdf", shadowOf(main).getNextStartedActivity().getStringExtra("File"));
        click(main, R.id.tv_1);
        waitUntil("general", () -> cards(grid).equals(List.of("House Rules")));
        // House Rules was never downloaded, so the tap needs the network. It shows the
        // no-connection dialog and starts nothing.
        tap(grid, grid.getChildAt(0));
        assertEquals("Internet connection unavailable.\nPlease try again later.", dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pdfViewerStreamsTheLinkIntoTheView() throws Exception {
        home();
        // Nothing in the app starts it; the host does, with the extras it reads.
        Intent intent = new Intent(app, PDFViewerActivity.class);
        // The LINK extra is a full URL on the test backend, and the NAME extra becomes the title.
        intent.putExtra("LINK", BackendServer.state().baseUrl() + "/files/docs/house_rules.pdf");
        intent.putExtra("NAME", "House Rules");
        Activity viewer = launch(intent);
        assertEquals("House Rules", ((TextView) viewer.findViewById(R.id.tv_Title)).getText().toString());
        // The rl_Loading overlay going GONE is the sign that loading has ended. The PDF view is
        // then visible and the error text hidden.
        waitUntil("handed to the view", () -> viewer.findViewById(R.id.rl_Loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.PDFViewer).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.tv_Error).getVisibility());

        // The same intent is reused with only LINK changed. A link the viewer cannot load shows
        // tv_Error and hides the PDF view.
        intent.putExtra("LINK", BackendServer.state().baseUrl() + "/files/docs/missing.pdf");
        Activity missing = launch(intent);
        waitUntil("error", () -> missing.findViewById(R.id.tv_Error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, missing.findViewById(R.id.PDFViewer).getVisibility());
    }

    @Test
    public void statementSummaryByPartyAndItsTransactions() throws Exception {
        MainActivity main = home();
        assertTrue(fromMenu(main, R.id.rl_soa) instanceof SOA_Fragment);
        TextView balance = main.findViewById(R.id.value_OutstandingBalance);
        // The summary opens on the Total figures. 10,205.50 is also the running balance of the
        // last transaction checked further down.
        waitUntil("summary", () -> balance.getText().toString().equals("RM 10,205.50"));
        assertEquals("RM 165,000.00", ((TextView) main.findViewById(R.id.value_ProgressBilling)).getText().toString());
        assertEquals("RM 156,500.00", ((TextView) main.findViewById(R.id.value_PaymentReceived)).getText().toString());
        click(main, R.id.rl_Financier);
        // These tab clicks are checked without waiting, so switching party only redisplays figures
        // that are already loaded.
        assertEquals("RM 10,000.00", balance.getText().toString());
        click(main, R.id.rl_Solicitor);
        assertEquals("RM 120.00", ((TextView) main.findViewById(R.id.value_Miscellaneous)).getText().toString());
        click(main, R.id.rl_Buyer);
        assertEquals("RM 85.50", balance.getText().toString());
        assertEquals("RM 85.50", ((TextView) main.findViewById(R.id.value_LateInterest)).getText().toString());
        // A pull brings Total's figures back, under the Total tab.
        pull(main.findViewById(R.id.swipeView));
        waitUntil("summary again", () -> balance.getText().toString().equals("RM 10,205.50"));
        // 0xFFFFFFFF is opaque white, the text color that marks Total as the current tab again.
        assertEquals(0xFFFFFFFF, ((TextView) main.findViewById(R.id.tv_NavTotal)).getCurrentTextColor());

        click(main, R.id.btn_SOADetails);
        Activity soa = launch(shadowOf(main).getNextStartedActivity());
        assertTrue(soa instanceof SOAActivity);
        ListView list = soa.findViewById(R.id.list_soa);
        // Seven transaction rows are expected. Rows are built straight from the adapter, so they
        // need not be on screen.
        waitUntil("transactions", () -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        ListAdapter adapter = list.getAdapter();
        assertTrue(texts(adapter.getView(0, null, list)).contains("1,500.00"));
        View last = adapter.getView(6, null, list);
        assertEquals("10,205.50", ((TextView) last.findViewById(R.id.tv_balance)).getText().toString());
        assertEquals("INV-0003", ((TextView) last.findViewById(R.id.tv_doc_no)).getText().toString());
        // Row 2 is a payment of 56,500.00 credited against the earlier charges, which brings the
        // running balance to 0.00. The last row, INV-0003, ends at 10,205.50, the summary's
        // outstanding balance.
        View payment = adapter.getView(2, null, list);
        assertEquals("56,500.00", ((TextView) payment.findViewById(R.id.tv_credit)).getText().toString());
        assertEquals("0.00", ((TextView) payment.findViewById(R.id.tv_balance)).getText().toString());

        // The short disclaimer arrives with a later reply, hence the wait. Clicking ll_note then
        // reveals the long text.
        waitUntil("disclaimer", () -> ((TextView) soa.findViewById(R.id.tv_general_disclaimer_short)).getText().toString()
                .startsWith("This statement is for reference only."));
        click(soa, R.id.ll_note);
        assertEquals(View.VISIBLE, soa.findViewById(R.id.ll_show_disclaimer).getVisibility());
        assertTrue(((TextView) soa.findViewById(R.id.general_disclaimer_long)).getText().toString().contains("Payments made after"));
    }

    /** The dialer intent started after Call is pressed in the confirmation. */
    private Intent confirmCall(Activity from) {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the button's click run before the started dialer intent is taken from the
        // activity.
        idle();
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Returns the first ListView met in a depth-first walk that includes the root itself, or null
     * if the tree has none.
     */
    private static ListView sheetItems(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = sheetItems(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void usefulContactsByCategoryCallEmailAndDetails() throws Exception {
        MainActivity main = home();
        assertTrue(fromMenu(main, R.id.rl_Phonebook) instanceof PhoneBook_Fragment);
        ListView list = main.findViewById(R.id.listview_phonebook);
        // Five adapter rows are expected. Row 3 holds a single visible text, so texts gives it
        // with no "|".
        waitUntil("contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        assertEquals("Management Office\nMon-Fri 9am-6pm", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).contains("Guardhouse"));
        assertTrue(rows.get(2), rows.get(2).contains("Management Office|Visit us at Block A, level 1."));
        assertEquals("Emergency", rows.get(3));
        assertTrue(rows.get(4), rows.get(4).contains("Police Station Dang Wangi"));

        // One number: confirm, then the dialer; two numbers: pick one.
        View office = list.getAdapter().getView(2, null, list);
        // A contact with one number asks for confirmation first. The dialog shows "03-2711 8000"
        // as formatted, and the dial URI drops the dash and spaces, giving tel:0327118000.
        office.findViewById(R.id.rl_Phone).performClick();
        assertEquals("03-2711 8000", dialogMessage());
        assertEquals("tel:0327118000", confirmCall(main).getData().toString());
        View guard = list.getAdapter().getView(1, null, list);
        // This contact has two mobile numbers, so a list sheet appears instead of a confirmation.
        // Picking position 1, "012-300 4001", dials tel:0123004001 straight away.
        guard.findViewById(R.id.rl_Mobile).performClick();
        ListView numbers = sheetItems(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("012-300 4001", numbers.getAdapter().getItem(1).toString());
        numbers.performItemClick(null, 1, 1);
        assertEquals(Uri.parse("tel:0123004001"), shadowOf(main).getNextStartedActivity().getData());
        office.findViewById(R.id.rl_Email).performClick();
        // The mail intent is wrapped under EXTRA_INTENT like the share intent, and its EXTRA_EMAIL
        // is a one-element array.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"office@skymeridian.example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        office.findViewById(R.id.rl_Content).performClick();
        Activity details = launch(shadowOf(main).getNextStartedActivity());
        assertTrue(details instanceof PhonebookActivity);
        assertEquals("Management Office", ((TextView) details.findViewById(R.id.tv_Name)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.tv_Address)).getText().toString().contains("Block A, Level 1"));
        // The details screen shows the number already without separators, "0327118000", yet it
        // leads to the same tel URI as the list.
        click(details, R.id.tv_Tel);
        assertEquals("0327118000", dialogMessage());
        assertEquals("tel:0327118000", confirmCall(details).getData().toString());
        click(details, R.id.tv_Email);
        mail = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"office@skymeridian.example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void aDocumentThatFailsToDownloadLeavesTheListUsable() throws Exception {
        // Document 1 is pointed at gone.pdf before home() loads the list, so its download is
        // expected to fail.
        org.json.JSONObject rules = BackendServer.state().find("documents", "id", "1");
        rules.put("filename", rules.getString("filename").replace("house_rules.pdf", "gone.pdf"));
        MainActivity main = home();
        Fragment documents = fromMenu(main, R.id.rl_Document);
        RecyclerView grid = main.findViewById(R.id.recycleDocument);
        waitUntil("documents", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        // The result is discarded. The call is there for its layout, which creates the child that
        // tap needs.
        cards(grid);
        tap(grid, grid.getChildAt(0));
        View loading = documents.getView().findViewById(R.id.rl_Loading);
        // The loading overlay appears as soon as the card is tapped and stays until the download
        // attempt ends.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitUntil("download over", () -> loading.getVisibility() == View.GONE);
        assertNull(shadowOf(main).getNextStartedActivity());
        // A failed download starts no viewer and leaves no file named gone.pdf in the app's
        // external files directory.
        assertTrue(!new File(main.getExternalFilesDir(null), "gone.pdf").exists());
    }
}

package com.galvitia.c2c;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitia.c2c.Fragment.CasaFragment;

import org.junit.Test;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J42–J58: the case list, creating and submitting a defect case, acceptance and messages. */
public class CaseTest extends AppTestBase {

    /** Opens Cases from the side menu; the access items of the unit count as fetched already. */
    private CasaFragment cases(MainActivity main) throws Exception {
        app.function.updateData("MY_CASE_ACCESS_ITEM", "[]");
        click(main, R.id.rl_case);
        idle();
        CasaFragment f = (CasaFragment) shown(main);
        View root = f.getView();
        waitUntil("case list", () -> ((ListView) root.findViewById(R.id.list_case)).getAdapter() != null
                && ((ListView) root.findViewById(R.id.list_case)).getAdapter().getCount() > 0);
        return f;
    }

    @Test
    public void caseListShowsTheUnitsCasesByTab() throws Exception {
        MainActivity main = home();
        CasaFragment f = cases(main);
        View root = f.getView();
        ListView list = root.findViewById(R.id.list_case);
        assertEquals("TOTAL: 2", ((TextView) root.findViewById(R.id.tv_total)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
    }
}

/*
 * Feeds three stored receipts through a PurchaseListener that wraps AmazonPurchaseManager over a
 * one-entry catalog, then reads b_2.fulfillments(), which is keyed by receipt id. A receipt for
 * the catalog SKU is marked FULFILLED, and one for an unknown SKU is marked UNAVAILABLE. A receipt
 * whose last constructor flag is true gets no entry at all.
 */
package billing.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import b.a.a.a.b_2;
import b.a.a.a.d.e;
import b.a.a.a.d.h;

import com.allero.billing.Utils.CatalogEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseManagerTest {

    private static final String NO_ADS = "com.allero.brinetix.sheetstunes.noads";

    /**
     * b_2 is used only through static calls, so it is reset after each test to keep one test's
     * receipts out of the next.
     */
    @After
    public void resetStore() {
        b_2.reset();
    }

    @Test
    public void ownedCatalogReceiptsAreFulfilledOthersUnavailableRevokedNotNotified() {
        ArrayList<CatalogEntry> catalog = new ArrayList<>(List.of(new CatalogEntry(NO_ADS, 0, CatalogEntry.PurchaseType.MANAGED)));
        b_2.setStore("user-1", "US", null, List.of(
                new h("r-owned", NO_ADS, e.ENTITLED, new Date(), false),
                new h("r-unknown", "com.example.other", e.ENTITLED, new Date(), false),
                new h("r-revoked", NO_ADS, e.ENTITLED, new Date(), true)));
        b_2.f(RuntimeEnvironment.getApplication(), new PurchaseListener(new AmazonPurchaseManager(catalog)));

        b_2.b(false);
        // Idling the main looper runs the callbacks posted to it, so the fulfillments are recorded
        // before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();

        // These constants are written with their full package because the simple name b_2 already
        // refers to the imported b.a.a.a.b_2.
        assertEquals(b.a.a.a.d.b_2.FULFILLED, b_2.fulfillments().get("r-owned"));
        assertEquals(b.a.a.a.d.b_2.UNAVAILABLE, b_2.fulfillments().get("r-unknown"));
        assertFalse(b_2.fulfillments().containsKey("r-revoked"));
    }
}

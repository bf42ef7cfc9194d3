/*
 * Tests the Compras module against billing classes whose purchases live in a static list that Loja
 * fills and clears. Products must be loaded with produtos before comprar can start a purchase; a
 * purchase then settles from onPurchasesUpdated, or answers cancelled when no matching update
 * comes. compras and pedidos list only purchases in state 1, and acknowledgement is retried on the
 * main looper four times at most. Without the store package the connection fails at once.
 */
package com.welsatro.abplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Loja;
import com.android.billingclient.api.Purchase;
import com.facebook.react.bridge.JavaOnlyArray;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComprasModuleTest {
    private final JsSide js = new JsSide();
    private final ComprasModule compras = js.module("Compras");

    @After
    public void clearStore() {
        // The purchase list is static, so it must be emptied after each test or purchases leak
        // into the next one.
        Loja.clear();
    }

    /**
     * Installing the store package is what lets the connection succeed; the test that skips it
     * gets the connection error.
     */
    private static void installPlayStore() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    private static Purchase compra(String produto, int estado, String token) throws Exception {
        // Builds a purchase with one product from JSON; orderId is GPA. followed by the token, so
        // pedidos output traces back to each token.
        return new Purchase("{\"productIds\":[\"" + produto + "\"],\"purchaseState\":" + estado
                + ",\"purchaseToken\":\"" + token + "\",\"orderId\":\"GPA." + token
                + "\",\"purchaseTime\":1700000000000}", "sig");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock, which is where the acknowledgement retries run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String produtos(Object... ids) throws InterruptedException {
        JsSide.Answer a = new JsSide.Answer();
        compras.produtos(JavaOnlyArray.of(ids), a);
        return a.await();
    }

    @Test
    public void produtosListsCatalogueProductsThatComprarCanBuy() throws Exception {
        installPlayStore();
        // Only known ids come back with their prices; x is dropped without an error.
        assertEquals("[{\"id\":\"mensal\",\"preco\":\"R$ 9,90\"},{\"id\":\"anual\",\"preco\":\"R$ 89,90\"}]",
                produtos("mensal", "anual", "x"));
        JsSide.Answer a = new JsSide.Answer();
        compras.comprar("anual", a);
        // With no purchase update after the flow, comprar answers cancelled; what matters is that
        // it got past the product check.
        assertEquals("!cancelado Compra cancelada", a.await());
    }

    @Test
    public void comprarSettlesFromThePurchaseUpdate() throws Exception {
        installPlayStore();
        JsSide.Answer unknown = new JsSide.Answer();
        compras.comprar("mensal", unknown);
        // comprar before any produtos call finds no loaded product and fails without starting the
        // flow.
        assertEquals("!comprar Plano indisponível no momento", unknown.await());

        produtos("mensal");
        Purchase paga = Loja.hold(compra("mensal", 1, "t1"));
        JsSide.Answer a = new JsSide.Answer();
        compras.comprar("mensal", a);
        // A successful update carrying the requested product answers the product list and
        // acknowledges the purchase.
        compras.onPurchasesUpdated(result(0), List.of(paga));
        assertEquals("[\"mensal\"]", a.await());
        assertTrue(paga.isAcknowledged());

        JsSide.Answer b = new JsSide.Answer();
        compras.comprar("mensal", b);
        // State 2 settles the request as pending rather than bought.
        compras.onPurchasesUpdated(result(0), List.of(compra("mensal", 2, "t2")));
        assertTrue(b.await().startsWith("!pendente "));
    }

    @Test
    public void comprasAcknowledgesWithFourTriesAtMost() throws Exception {
        installPlayStore();
        Purchase t1 = Loja.hold(compra("mensal", 1, "t1"));
        Loja.hold(compra("vitalicio", 2, "t9"));
        JsSide.Answer a = new JsSide.Answer();
        compras.compras(a);
        // Only the purchase in state 1 is listed; the pending one is left out.
        assertEquals("[\"mensal\"]", a.await());
        assertTrue(t1.isAcknowledged());

        // The store lists t2 and t3, then loses them: every try fails until they are back.
        Loja.clear();
        Purchase t2 = Loja.hold(compra("anual", 1, "t2"));
        Purchase t3 = Loja.hold(compra("vitalicio", 1, "t3"));
        JsSide.Answer b = new JsSide.Answer();
        compras.compras(b);
        // Clearing right after the call still lets b answer with both products, so the listing is
        // taken during the call while acknowledgement runs later and fails.
        Loja.clear();
        assertEquals("[\"anual\",\"vitalicio\"]", b.await());
        // Tries run at 0, 5, 15 and 30 s; putting t2 back just before 30 s lets the fourth try
        // succeed.
        idleFor(29);
        Loja.hold(t2);
        idleFor(1); // fourth try, 5 + 10 + 15 s after the first
        assertTrue(t2.isAcknowledged());
        Loja.hold(t3);
        idleFor(60);
        // t3 returns only after the fourth try, and a further minute brings no fifth try.
        assertFalse(t3.isAcknowledged());
    }

    @Test
    public void pedidosListsPurchasedOrders() throws Exception {
        installPlayStore();
        Loja.hold(compra("mensal", 1, "t1"));
        Loja.hold(new Purchase("{\"productIds\":[\"anual\"],\"purchaseState\":1,"
                + "\"purchaseToken\":\"abcdefghijklmnopqrstuvwxyz\",\"purchaseTime\":5}", "sig"));
        Loja.hold(compra("vitalicio", 2, "t3"));
        JsSide.Answer a = new JsSide.Answer();
        compras.pedidos(a);
        // Without an orderId the order falls back to the token cut to 24 characters, and quando is
        // purchaseTime as given; the pending t3 is not listed.
        assertEquals("[{\"pedido\":\"GPA.t1\",\"produto\":\"mensal\",\"quando\":1700000000000},"
                + "{\"pedido\":\"abcdefghijklmnopqrstuvwx\",\"produto\":\"anual\",\"quando\":5}]", a.await());
    }

    @Test
    public void withoutPlayStoreTheConnectionFails() throws Exception {
        JsSide.Answer a = new JsSide.Answer();
        compras.compras(a);
        // The message carries the connection's response code in brackets.
        assertEquals("!conexao Play Store indisponível (3)", a.await());
    }

    @Test
    public void purchaseUpdatesSettleOnlyTheirOwnPurchase() throws Exception {
        installPlayStore();
        produtos("mensal");
        JsSide.Answer a = new JsSide.Answer();
        compras.comprar("mensal", a);
        // An update for another product doesn't settle this request, so the answer comes from the
        // purchase flow itself.
        compras.onPurchasesUpdated(result(0), List.of(compra("anual", 1, "t2")));
        assertEquals("!cancelado Compra cancelada", a.await()); // the flow's own answer

        JsSide.Answer b = new JsSide.Answer();
        compras.comprar("mensal", b);
        // Success with no purchase list answers sem_confirmacao, since nothing confirms the
        // product.
        compras.onPurchasesUpdated(result(0), null);
        assertTrue(b.await().startsWith("!sem_confirmacao "));

        JsSide.Answer c = new JsSide.Answer();
        compras.comprar("mensal", c);
        // Response code 7 answers that the user already has the plan.
        compras.onPurchasesUpdated(result(7), null);
        assertEquals("!ja_tem Você já tem este plano", c.await());
    }
}

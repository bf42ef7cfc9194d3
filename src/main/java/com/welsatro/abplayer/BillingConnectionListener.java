/*
 * Adapter that ComprasModule.conectar passes to BillingClient.startConnection. When setup
 * finishes, it runs the pending operation with the client or reports a message that carries the
 * response code. Each instance serves a single connection attempt.
 */
package com.welsatro.abplayer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Conclui a conexão com o Play: executa a operação com o cliente pronto ou informa o erro.
 */
public final class BillingConnectionListener implements BillingClientStateListener {
    final Function1 onSuccess;
    final BillingClient client;
    final Function1 onFailure;

    BillingConnectionListener(Function1<? super BillingClient, ? extends Unit> onSuccess, BillingClient client, Function1<? super String, ? extends Unit> onFailure) {
        this.onSuccess = onSuccess;
        this.client = client;
        this.onFailure = onFailure;
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onBillingSetupFinished(BillingResult r) {
        // 0 is BillingResponseCode.OK; any other code reaches onFailure as text with the code in
        // parentheses.
        if (r.getResponseCode() == 0) {
            this.onSuccess.invoke(this.client);
        } else {
            this.onFailure.invoke("Play Store indisponível (" + r.getResponseCode() + ")");
        }
    }
}

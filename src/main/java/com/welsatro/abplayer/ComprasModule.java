/*
 * Exposes Google Play Billing to JavaScript as the "Compras" module. produtos fetches one-time
 * product details and caches them. comprar launches the purchase for a cached product and parks
 * its promise, and onPurchasesUpdated settles that promise from the Play callback. Every entry
 * point goes through conectar, which builds one shared BillingClient on first use and runs the
 * operation once it is connected. Completed purchases found by any path pass through possuidos,
 * which starts acknowledgement with delayed retries and returns the owned product ids; produtos
 * must have returned a product before comprar can buy it.
 */
package com.welsatro.abplayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Compras de planos via Google Play Billing.
 */
public final class ComprasModule extends ReactContextBaseJavaModule implements PurchasesUpdatedListener {

    /**
     * Built on first use by conectar and reused by every call after that. Its listener is this
     * module, so all purchase updates land in onPurchasesUpdated.
     */
    private BillingClient cliente;
    /**
     * Promise of the purchase started by comprar. It is kept until onPurchasesUpdated or a failed
     * launch settles it and sets it back to null together with produtoEmAndamento.
     */
    private Promise compraEmAndamento;
    private String produtoEmAndamento;
    /**
     * Product details by id, filled by produtos and read by comprar; a repeated query replaces the
     * entry for the same id.
     */
    private final java.util.Map<String, ProductDetails> detalhes = new java.util.LinkedHashMap<>();

    public ComprasModule(ReactApplicationContext contexto) {
        super(contexto);
    }

    @Override
    public String getName() {
        return "Compras";
    }

    /** Emite o evento "comprasAtualizadas" para o JS. */
    private void avisarJs() {
        // The event has no payload, so JS has to query compras again to learn what changed; any
        // exception from the emit is swallowed so the billing callback carries on.
        try {
            getReactApplicationContext()
                    .getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("comprasAtualizadas", null);
        } catch (Exception ignored) {}
    }

    /** Cria o cliente do Play uma única vez e reutiliza a conexão pronta. */
    private void conectar(
            Function1<? super BillingClient, ? extends Unit> ok,
            Function1<? super String, ? extends Unit> erro
    ) {
        // The callbacks are Kotlin Function1 values, so every lambda passed in ends by returning
        // Unit.INSTANCE.
        BillingClient client = cliente;
        if (client == null) {
            client = BillingClient.newBuilder(getReactApplicationContext())
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
            cliente = client;
        }

        // A connected client runs ok at once on the caller's thread; otherwise ok or erro runs
        // later from BillingConnectionListener when setup finishes.
        if (client.isReady()) {
            ok.invoke(client);
            return;
        }

        client.startConnection(new BillingConnectionListener(ok, client, erro));
    }

    /**
     * Confirma (acknowledge) a compra; em caso de falha, agenda nova tentativa.
     */
    private void confirmar(String token, int tentativas) {
        conectar(
                client -> {
                    // Only a non-OK result goes to reagendar; an OK acknowledgement needs nothing
                    // more.
                    client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(), r -> {
                        if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            reagendar(token, tentativas);
                        }
                    });
                    return Unit.INSTANCE;
                },
                erro -> {
                    reagendar(token, tentativas);
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Agenda nova tentativa de confirmação, com espera crescente, até a quarta tentativa.
     */
    private void reagendar(String token, int tentativas) {
        // Attempts count from 1 and each delay is tentativas times 5 s. If attempt 1 fails,
        // attempt 2 runs after 5 s, then attempt 3 after 10 s and attempt 4 after 15 s; a failing
        // attempt 4 ends it, so there are at most four tries.
        if (tentativas >= 4) return;

        // Posting to the main looper runs the retry on the main thread, whichever thread reported
        // the failure.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> confirmar(token, tentativas + 1),
                (long) tentativas * 5000L
        );
    }

    /** Consulta os detalhes dos produtos no Play e os guarda para a compra. */
    @ReactMethod
    public void produtos(ReadableArray ids, Promise p) {
        conectar(
                client -> {
                    java.util.List<QueryProductDetailsParams.Product> itens = new java.util.ArrayList<>();
                    int total = ids.size();
                    for (int i = 0; i < total; i++) {
                        String id = ids.getString(i);
                        // Null ids are dropped, and every id is queried as a one-time ("inapp")
                        // product.
                        if (id != null) {
                            itens.add(QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(id)
                                    .setProductType("inapp")
                                    .build());
                        }
                    }

                    client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                            .setProductList(itens)
                            .build(), (r, resultado) -> {
                        // A non-OK query rejects with the response code in the message and leaves
                        // detalhes unchanged.
                        if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            p.reject("produtos", "Não foi possível consultar os planos (" + r.getResponseCode() + ")");
                            return;
                        }

                        com.facebook.react.bridge.WritableArray saida = com.facebook.react.bridge.Arguments.createArray();
                        for (ProductDetails detalhe : resultado.getProductDetailsList()) {
                            // This cache is what lets comprar find the product later; ids that
                            // Play does not return are never cached.
                            detalhes.put(detalhe.getProductId(), detalhe);
                            com.facebook.react.bridge.WritableMap item = com.facebook.react.bridge.Arguments.createMap();
                            item.putString("id", detalhe.getProductId());
                            ProductDetails.OneTimePurchaseOfferDetails meudetalhe = detalhe.getOneTimePurchaseOfferDetails();
                            // preco is null when the product has no one-time offer, so each item
                            // resolves as {id, preco} with a possibly null price.
                            item.putString("preco", meudetalhe != null ? meudetalhe.getFormattedPrice() : null);
                            saida.pushMap(item);
                        }

                        p.resolve(saida);
                    });

                    return Unit.INSTANCE;
                },
                erro -> {
                    p.reject("conexao", erro);
                    return Unit.INSTANCE;
                }
        );
    }

    /** Abre o fluxo de compra do plano escolhido. */
    @ReactMethod
    public void comprar(String id, Promise p) {
        // Fails at once, without connecting, when there is no current activity or produtos has not
        // cached this id.
        Activity atividade = getReactApplicationContext().getCurrentActivity();
        ProductDetails meuProduto = detalhes.get(id);
        if (atividade == null || meuProduto == null) {
            p.reject("comprar", "Plano indisponível no momento");
            return;
        }

        conectar(
                client -> {
                    // The state is stored before launching so that onPurchasesUpdated finds the
                    // promise and the expected product when the flow ends.
                    compraEmAndamento = p;
                    produtoEmAndamento = id;
                    BillingFlowParams params = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(java.util.Collections.singletonList(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(meuProduto)
                                            .build()
                            ))
                            .build();

                    // Inicia o fluxo de compra na thread principal.
                    atividade.runOnUiThread(() -> {
                        com.android.billingclient.api.BillingResult resposta = client.launchBillingFlow(atividade, params);
                        // Only a failed launch settles the promise here; a successful launch
                        // leaves it for onPurchasesUpdated.
                        if (resposta.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            compraEmAndamento = null;
                            produtoEmAndamento = null;
                            p.reject("comprar", String.valueOf(resposta.getResponseCode()));
                        }
                    });
                    return Unit.INSTANCE;
                },
                erro -> {
                    p.reject("conexao", erro);
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Play calls this for every purchase change: results of the flow started by comprar and also
     * updates that arrive with no purchase open.
     */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult r, java.util.List<Purchase> lista) {
        // Takes local copies of the shared state, because the fields are cleared below before the
        // promise is settled.
        BillingClient client = cliente;
        Promise p = compraEmAndamento;
        String esperado = produtoEmAndamento;

        // Uma atualização que não traz o produto em andamento não encerra a compra atual.
        boolean deOutraCompra = r.getResponseCode() == BillingClient.BillingResponseCode.OK
                && esperado != null
                && lista != null
                && !lista.isEmpty()
                && lista.stream().noneMatch(compra -> compra.getProducts().contains(esperado));

        // Example: an OK update listing only another product while esperado is set makes
        // deOutraCompra true. The promise then stays open and control drops to the final block,
        // which acknowledges and notifies JS.
        if (p != null && !deOutraCompra) {
            compraEmAndamento = null;
            produtoEmAndamento = null;
            java.util.List<Purchase> leitura = lista != null
                    ? lista
                    : java.util.Collections.<Purchase>emptyList();
            // Only purchases of the expected product decide the outcome; when there is no expected
            // product, every purchase counts.
            java.util.List<Purchase> daCompra = new java.util.ArrayList<>();
            for (Purchase compra : leitura) {
                if (esperado == null || compra.getProducts().contains(esperado)) {
                    daCompra.add(compra);
                }
            }
            boolean pronta = daCompra.stream().anyMatch(
                    compra -> compra.getPurchaseState() == Purchase.PurchaseState.PURCHASED
            );
            boolean pendente = daCompra.stream().anyMatch(
                    compra -> compra.getPurchaseState() == Purchase.PurchaseState.PENDING
            );

            // An OK update where this product is not PURCHASED still acknowledges completed
            // purchases in the whole list and tells JS, because the branches below only reject.
            if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && client != null && !leitura.isEmpty() && !pronta) {
                possuidos(leitura, client);
                avisarJs();
            }

            // Order matters: PENDING is checked before the general not-confirmed case, and an OK
            // with a null or empty list ends in sem_confirmacao. Example: one PENDING purchase of
            // the expected product gives pronta false and pendente true, so the promise is
            // rejected with "pendente" and the purchase is handled by the final block once Play
            // completes it.
            if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && !pronta && pendente) {
                p.reject(
                        "pendente",
                        "Pagamento pendente: o plano é liberado assim que a Play confirmar o pagamento."
                );
            } else if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && !pronta) {
                p.reject(
                        "sem_confirmacao",
                        "A Play não confirmou a compra. Se o valor foi cobrado, toque em \"Já comprei\"."
                );
            } else if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && client != null) {
                // Resolves with every owned id in the full list, not only the expected product,
                // and acknowledges them along the way.
                p.resolve(possuidos(leitura, client));
            } else if (r.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                p.reject("cancelado", "Compra cancelada");
            } else if (r.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                p.reject("ja_tem", "Você já tem este plano");
            } else {
                p.reject("comprar", String.valueOf(r.getResponseCode()));
            }
            return;
        }

        // With no open promise, or for another product's update, OK results are still acknowledged
        // and reported to JS, so purchases that complete later are picked up.
        if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && client != null) {
            possuidos(lista != null ? lista : java.util.Collections.emptyList(), client);
            avisarJs();
        }
    }

    /**
     * Resolves with the ids of all PURCHASED one-time products and acknowledges unacknowledged
     * ones along the way; an id appears once for each purchase that contains it.
     */
    @ReactMethod
    public void compras(Promise p) {
        conectar(
                client -> {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType("inapp")
                            .build();
                    client.queryPurchasesAsync(params, (r, lista) -> {
                        if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            p.reject("compras", String.valueOf(r.getResponseCode()));
                            return;
                        }
                        p.resolve(possuidos(lista, client));
                    });
                    return Unit.INSTANCE;
                },
                erro -> {
                    p.reject("conexao", erro);
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Lista os pedidos das compras concluídas, com produto e horário da compra.
     */
    @ReactMethod
    public void pedidos(Promise p) {
        conectar(
                client -> {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType("inapp")
                            .build();
                    client.queryPurchasesAsync(params, (r, lista) -> {
                        if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            p.reject("pedidos", String.valueOf(r.getResponseCode()));
                            return;
                        }

                        com.facebook.react.bridge.WritableArray saida = com.facebook.react.bridge.Arguments.createArray();
                        // Only PURCHASED purchases are listed, with one entry for each product in
                        // each purchase.
                        for (Purchase compra : lista) {
                            if (compra.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;

                            for (String id : compra.getProducts()) {
                                com.facebook.react.bridge.WritableMap item =
                                        com.facebook.react.bridge.Arguments.createMap();
                                // Example: with no order id, a 10-character token is used whole
                                // and a longer token is cut to its first 24 characters.
                                String pedido = compra.getOrderId();
                                String token = compra.getPurchaseToken();
                                // Sem número de pedido, usa o início do token.
                                item.putString("pedido", pedido != null
                                        ? pedido
                                        : token.substring(0, Math.min(24, token.length())));
                                item.putString("produto", id);
                                // The purchase time is epoch milliseconds and is sent as a double,
                                // the type that JS numbers map to.
                                item.putDouble("quando", compra.getPurchaseTime());
                                saida.pushMap(item);
                            }
                        }

                        p.resolve(saida);
                    });
                    return Unit.INSTANCE;
                },
                erro -> {
                    p.reject("conexao", erro);
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Confirma as compras concluídas ainda não confirmadas e devolve os produtos possuídos.
     */
    private WritableArray possuidos(java.util.List<? extends Purchase> lista, BillingClient client) {
        // Acknowledgement is started but not awaited, so ids are returned while confirmar may
        // still be retrying; PENDING and other states add nothing.
        WritableArray saida = Arguments.createArray();
        for (Purchase compra : lista) {
            if (compra.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            if (!compra.isAcknowledged()) confirmar(compra.getPurchaseToken(), 1);
            for (String id : compra.getProducts()) {
                saida.pushString(id);
            }
        }
        return saida;
    }
}

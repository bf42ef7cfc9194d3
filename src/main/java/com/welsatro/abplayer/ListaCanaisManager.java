/*
 * Bridges the JS view ListaCanaisNativa to ChannelListView: React creates one view per instance
 * through createViewInstance, and each prop setter turns its JS value into calls on that view.
 * Channels and favourites arrive as JSON strings, colours as a map, and the other props as plain
 * strings or a boolean. For the JSON props, null or unparsable text counts as an empty array. The
 * exported event table links the native top* event names to the JS callbacks that receive them.
 */
package com.welsatro.abplayer;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gerenciador da view nativa <ListaCanaisNativa>: recebe do JS os canais, favoritos,
 * cores e textos, e exporta os eventos de foco, abertura, favorito e itens visíveis.
 */
public final class ListaCanaisManager extends SimpleViewManager<ChannelListView> {

  /**
   * getName returns this value, and JS looks the view up by it, so the two must stay the same.
   */
  private static final String REACT_CLASS = "ListaCanaisNativa";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected ChannelListView createViewInstance(ThemedReactContext contexto) {
    return new ChannelListView(contexto);
  }

  /**
   * Canais em `[{"id","nome","logo","numero","reserva","prontas":[…]}, …]`.
   * Logo e reserva vazios viram null; JSON inválido vira lista vazia.
   */
  @ReactProp(name = "canais")
  public final void canais(ChannelListView view, String json) throws JSONException {
    // A null prop, for example one removed in JS, is parsed as "[]", so setCanais gets an empty
    // list rather than never being called.
    String texto = json != null ? json : "[]";
    JSONArray dados;
    try {
      dados = new JSONArray(texto);
    } catch (Exception e) {
      dados = new JSONArray();
    }

    List<ChannelGuide> canais = new ArrayList<>(dados.length());
    for (int i = 0; i < dados.length(); i++) {
      JSONObject c = dados.getJSONObject(i);
      JSONArray rel = c.optJSONArray("prontas");
      // optString returns "" for absent keys, so id, nome and numero are never null; logo and
      // reserva are mapped from "" to null when the ChannelGuide is built.
      String id = c.optString("id");
      String nome = c.optString("nome");
      String logo = c.optString("logo");
      String numero = c.optString("numero");
      String reserva = c.optString("reserva");
      // rel is null when "prontas" is absent or not an array, and then the channel gets an empty
      // list.
      List<String> prontas = new ArrayList<>(rel != null ? rel.length() : 0);
      for (int j = 0; j < (rel != null ? rel.length() : 0); j++) {
        prontas.add(rel.getString(j));
      }
      canais.add(new ChannelGuide(
          id, nome, logo.length() > 0 ? logo : null,
          numero,
          reserva.length() > 0 ? reserva : null,
          prontas
      ));
    }
    view.setCanais(canais);
  }

  /** Repassa o id do canal à view pela fila do thread de UI. */
  @ReactProp(name = "restaurar")
  public final void restaurar(ChannelListView view, String id) {
    // post defers selectChannel until the current UI message ends, so props applied in the same
    // batch, such as canais, are already set when it runs.
    view.post(() -> view.selectChannel(id));
  }

  @ReactProp(name = "favoritos")
  public final void favoritos(ChannelListView view, String json) throws JSONException {
    String texto = json != null ? json : "[]";
    JSONArray dados;
    try {
      dados = new JSONArray(texto);
    } catch (Exception e) {
      dados = new JSONArray();
    }
    List<String> ids = new ArrayList<>();
    // Each element is read with getString, and the list goes through toSet before it reaches
    // setFavoritos.
    for (int i = 0; i < dados.length(); i++) ids.add(dados.getString(i));
    view.setFavoritos(CollectionsKt.toSet(ids));
  }

  /** Tema opcional; sem ele (null) nada muda. */
  @ReactProp(name = "cores")
  public final void cores(ChannelListView view, ReadableMap cores) {
    if (cores != null) view.applyTheme(cores);
  }

  @ReactProp(name = "entrarNoTopo")
  public final void entrarNoTopo(ChannelListView view, boolean entrar) {
    view.setEntrarNoTopo(entrar);
  }

  @ReactProp(name = "titulo")
  public final void titulo(ChannelListView view, String valor) {
    // Null becomes "" so the view never gets null text; invalidate schedules a redraw so the new
    // string appears without waiting for another change.
    view.setTitulo(valor != null ? valor : "");
    view.invalidate();
  }

  @ReactProp(name = "total")
  public final void total(ChannelListView view, String valor) {
    view.setTotal(valor != null ? valor : "");
    view.invalidate();
  }

  @ReactProp(name = "vazio")
  public final void vazio(ChannelListView view, String valor) {
    view.setVazio(valor != null ? valor : "");
    view.invalidate();
  }

  /** Id do canal que está tocando agora. */
  @ReactProp(name = "tocando")
  public final void tocando(ChannelListView view, String id) {
    // Unlike the text props, no invalidate follows; null is passed on as "".
    view.setTocando(id != null ? id : "");
  }

  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // Each entry pairs a native event name with the JS prop that receives it, so the view must
    // dispatch exactly these top* names.
    return MapsKt.mapOf(
        TuplesKt.to("topFocar", MapsKt.mapOf(TuplesKt.to("registrationName", "onFocar"))),
        TuplesKt.to("topAbrir", MapsKt.mapOf(TuplesKt.to("registrationName", "onAbrir"))),
        TuplesKt.to("topFavoritar", MapsKt.mapOf(TuplesKt.to("registrationName", "onFavoritar"))),
        TuplesKt.to("topVisiveis", MapsKt.mapOf(TuplesKt.to("registrationName", "onVisiveis")))
    );
  }
}

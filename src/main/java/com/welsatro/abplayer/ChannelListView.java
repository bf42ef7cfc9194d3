/*
 * Draws a scrollable, focusable list of TV channels on a canvas and reports what happens in it to
 * React Native as events. React props arrive through the setters and applyTheme, and each of those
 * changes state and asks for a redraw. onDraw works out which rows are visible from scrollY and
 * paints each one with drawRow, which reads the current programme from the shared ViewRefresher
 * registry. Key handlers move selectedIndex, keep it on screen with clampScroll, and send focus,
 * visible-range, open and favourite events through dispatchEvent. A runnable redraws every 30 s
 * while the view is visible, so progress bars move forward.
 */
package com.welsatro.abplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class ChannelListView extends View {
   
   /**
    * Used to find the event dispatcher and surface id for every event this view sends.
    */
   private final ThemedReactContext reactContext;

   // Métricas em pixels, calculadas uma vez a partir da densidade da tela.
   private final float density = this.getResources().getDisplayMetrics().density;
   /**
    * Font scale times density, so text sizes follow both the screen and the user's font-size
    * setting.
    */
   private final float textScale;
   private final float rowHeight;
   private final float padding;
   private final float headerHeight;
   private final float margin;
   /**
    * Replaced, never changed in place, by setCanais; selectedIndex indexes into it.
    */
   private List<ChannelGuide> channels;
   private Set<String> favorites;
   /**
    * Id of the channel marked as playing; compared with each row's id to pick the tinted card and
    * the dot.
    */
   private String nowPlaying;
   private String title;
   private String total;
   private String emptyText;
   private boolean enterAtTop;
   /**
    * Row that has the selection; its border is drawn only while the view has focus.
    */
   private int selectedIndex;
   /**
    * Pixels scrolled down from the top of the content, header included; never below zero after
    * clampScroll.
    */
   private float scrollY;
   /**
    * Set by a long press on a confirm key so that the key-up after it doesn't also open the
    * channel.
    */
   private boolean longPressed;
   /**
    * Non-null while selectChannel is still trying to take focus; it also stops onFocusChanged from
    * jumping back to the top.
    */
   private String pendingFocusId;

   // Cores já convertidas para int.
   private int inkColor;
   private int softColor;
   private int mutedColor;
   private int cardColor;
   private int lineColor;
   private int highlightColor;
   private int blockColor;
   private int onInkColor;
   private int onInkSoftColor;
   private int playingColor;
   private int paperColor;

   // Último intervalo de linhas visíveis informado; o evento só é emitido
   // quando ele muda.
   private Pair visibleRange;

   /**
    * Scratch drawing objects shared by all rows; every use sets colour, style and bounds again
    * before drawing.
    */
   private final Paint paint;
   private final TextPaint textPaint;
   private final RectF rowRect;
   private final Path starPath;
   private final Lazy titleTypeface;

   /**
    * Redraws the view and posts itself again every 30 s; onVisibilityChanged starts and stops the
    * chain.
    */
   private final Runnable refreshTask;
   private final SimpleDateFormat timeFormat;

   public ChannelListView(ThemedReactContext ctx) {
      super(ctx);
      this.reactContext = ctx;
      this.textScale = this.getResources().getConfiguration().fontScale * this.density;
      this.rowHeight = 58 * this.density;
      this.padding = 8 * this.density;
      this.headerHeight = 44 * this.density;
      this.margin = 10 * this.density;
      this.channels = CollectionsKt.emptyList();
      this.favorites = SetsKt.emptySet();
      this.nowPlaying = "";
      this.title = "";
      this.total = "";
      this.emptyText = "";
      this.enterAtTop = true;
      this.inkColor = Color.parseColor("#E8EAEE");
      this.softColor = Color.parseColor("#B3BBC8");
      this.mutedColor = Color.parseColor("#808A9A");
      this.cardColor = Color.parseColor("#161920");
      this.lineColor = Color.parseColor("#2A2F3A");
      this.highlightColor = Color.parseColor("#F2452B");
      this.blockColor = Color.parseColor("#2A3140");
      this.onInkColor = Color.WHITE;
      this.onInkSoftColor = Color.parseColor("#AEB6C4");
      this.playingColor = Color.parseColor("#2EF2452B");
      this.paperColor = Color.parseColor("#0E1014");
      // The (-1, -1) starting value can't equal a real range, so the first emitVisibleRange always
      // sends an event.
      this.visibleRange = new Pair(-1, -1);
      this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      this.rowRect = new RectF();
      this.starPath = new Path();
      // Under kotlin.Lazy the font asset is read the first time getTitleTypeface asks for it, not when
      // the view is built.
      this.titleTypeface = LazyKt.lazy(() -> loadTitleTypeface(this));
      this.setFocusable(true);
      this.setFocusableInTouchMode(true);
      this.refreshTask = new Runnable() {
         @Override
         public void run() {
            ChannelListView.this.invalidate();
            ChannelListView.this.postDelayed(this, 30000L);
         }
      };
      this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
   }

   /**
    * Target for the post in setCanais, so the range is sent from the view's message queue and not
    * inline.
    */
   private static final void postVisibleRange(ChannelListView view) {
      view.emitVisibleRange();
   }

   /**
    * Sends the selected index as topFocar; nothing is sent while the list is empty.
    */
   private final void emitFocus() {
      if (!this.channels.isEmpty()) {
         WritableMap payload = Arguments.createMap();
         payload.putInt("indice", this.selectedIndex);
         this.dispatchEvent("topFocar", payload);
      }

   }

   /** Emite o intervalo das linhas visíveis quando ele muda. */
   private final void emitVisibleRange() {
      // Same row math as onDraw. Example with density 2 and a title: rows start at 16+88=104 px
      // and each is 116 px tall. scrollY 500 gives first (500-104)/116 = 3. A height of 1000 gives
      // last min(size-1, 8+3+1) = 12.
      if (this.getHeight() != 0 && !this.channels.isEmpty()) {
         int first = Math.max(0, (int)((this.scrollY - this.getInicioLinhas()) / this.rowHeight));
         int last = Math.min(this.channels.size() - 1, (int)(this.getHeight() / this.rowHeight) + first + 1);
         Pair range = new Pair(first, last);
         if (!Objects.equals(range, this.visibleRange)) {
            this.visibleRange = range;
            WritableMap payload = Arguments.createMap();
            payload.putInt("de", first);
            payload.putInt("ate", last);
            this.dispatchEvent("topVisiveis", payload);
         }

      }
   }

   /**
    * Y where row 0 starts in content coordinates: the top padding, plus the header height when
    * there is a title.
    */
   private final float getInicioLinhas() {
      return this.padding + (this.title.length() > 0 ? this.headerHeight : 0.0F);
   }

   private final Typeface getTitleTypeface() {
      return (Typeface)this.titleTypeface.getValue();
   }

   /**
    * A missing key or any exception while reading or parsing keeps the fallback, so a partial
    * theme map changes only the keys it carries.
    */
   static final int readColor(ReadableMap map, String key, int fallback) {
      try {
         if (map.hasKey(key)) {
            return Color.parseColor(map.getString(key));
         }
      } catch (Exception e) {
      }

      return fallback;
   }

   /**
    * Desenha uma estrela de 5 pontas centrada em (cx, cy), pintada com
    * highlightColor.
    */
   private final void drawStar(Canvas canvas, float cx, float cy, float radius) {
      // Ten vertices, even ones at the full radius and odd ones at 0.45 of it, so the five tips
      // alternate with five inner corners. Each step turns a tenth of a full circle, and the
      // offset puts the first tip straight above the centre.
      this.starPath.reset();

      for(int i = 0; i < 10; ++i) {
         float r;
         if (i % 2 == 0) {
            r = radius;
         } else {
            r = 0.45F * radius;
         }

         double angle = i * (Math.PI / 5) - Math.PI / 2;
         float px = (float)(Math.cos(angle) * r) + cx;
         float py = (float)(r * Math.sin(angle)) + cy;
         if (i == 0) {
            this.starPath.moveTo(px, py);
         } else {
            this.starPath.lineTo(px, py);
         }
      }

      this.starPath.close();
      this.paint.setColor(this.highlightColor);
      canvas.drawPath(this.starPath, this.paint);
   }

   /** Desenha uma linha inteira: cartão, número, fundo do logo, nome e programa. */
   private final void drawRow(Canvas canvas, int index, float top, long now) {
      ChannelGuide channel = this.channels.get(index);
      // The focus border shows only when this row is selected and the view has focus; a playing
      // row that isn't focused gets the tinted card.
      boolean focused = this.isFocused() && index == this.selectedIndex;
      boolean playing = Objects.equals(channel.getId(), this.nowPlaying);
      float left = this.margin;
      float right = this.getWidth() - this.margin;
      // The card is 6 dp shorter than the row pitch, which leaves a gap between cards.
      float cardHeight = this.rowHeight - this.density * 6;
      float bottom = top + cardHeight;
      this.rowRect.set(left, top, right, bottom);
      int cardFill;
      if (focused) {
         cardFill = this.blockColor;
      } else if (playing) {
         cardFill = this.playingColor;
      } else {
         cardFill = this.cardColor;
      }

      this.paint.setColor(cardFill);
      float r = 16;
      canvas.drawRoundRect(this.rowRect, r * this.density, this.density * r, this.paint);
      if (focused) {
         this.paint.setStyle(Paint.Style.STROKE);
         this.paint.setStrokeWidth(2 * this.density);
         this.paint.setColor(this.highlightColor);
         // Moves the rectangle in 1 dp before stroking, so the 2 dp border sits mostly inside the
         // filled card. The style is set back to FILL afterwards because paint is shared.
         this.rowRect.inset(this.density, this.density);
         canvas.drawRoundRect(this.rowRect, r * this.density, this.density * r, this.paint);
         this.paint.setStyle(Paint.Style.FILL);
      }

      float midY = top + cardHeight / 2.0F;
      Typeface numberTypeface;
      if (!focused && !playing) {
         numberTypeface = Typeface.DEFAULT;
      } else {
         numberTypeface = Typeface.DEFAULT_BOLD;
      }

      this.textPaint.setTypeface(numberTypeface);
      this.textPaint.setTextSize(12 * this.textScale);
      int numberColor;
      if (!focused && !playing) {
         numberColor = this.mutedColor;
      } else {
         numberColor = this.highlightColor;
      }

      this.textPaint.setColor(numberColor);
      String number = channel.getNumber();
      // The channel number is right-aligned at 46 dp from the card's left edge. The logo box
      // starts 12 dp further on, at 58 dp.
      float numberRight = 12 * this.density + left + this.density * 34;
      canvas.drawText(number, numberRight - this.textPaint.measureText(number), this.textScale * 4 + midY, this.textPaint);
      float logoLeft = left + 12 * this.density + 34 * this.density + 12 * this.density;
      float logoSize = 52;
      this.rowRect.set(logoLeft, midY - 18 * this.density, logoLeft + logoSize * this.density, 18 * this.density + midY);
      this.paint.setColor(this.paperColor);
      canvas.drawRoundRect(this.rowRect, 12 * this.density, this.density * 12, this.paint);
      Bitmap bitmap = this.loadLogo(channel, (int)(30 * this.density));
      if (bitmap != null) {
         // Fits the bitmap inside 46×30 dp, keeping its aspect ratio, and centres it in the 52×36
         // dp box. Example at density 1: a 200×100 bitmap gets scale min(0.23, 0.3) = 0.23, so it
         // is drawn at 46×23.
         float scale = Math.min(46 * this.density / bitmap.getWidth(), 30 * this.density / bitmap.getHeight());
         float drawW = bitmap.getWidth() * scale;
         float drawH = bitmap.getHeight() * scale;
         this.rowRect.set(logoLeft + (logoSize * this.density - drawW) / 2.0F, midY - drawH / 2.0F, logoLeft + (logoSize * this.density + drawW) / 2.0F, drawH / 2.0F + midY);
         canvas.drawBitmap(bitmap, null, this.rowRect, null);
      } else {
         // With no bitmap, the name's first two characters are upper-cased and centred in the
         // logo box instead.
         this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
         this.textPaint.setTextSize(12 * this.textScale);
         this.textPaint.setColor(this.softColor);
         String initials = StringsKt.take(channel.getName(), 2).toUpperCase(Locale.ROOT);
         canvas.drawText(initials, logoLeft + (this.density * logoSize - this.textPaint.measureText(initials)) / 2.0F, this.textScale * 4 + midY, this.textPaint);
      }

      // The right side is filled from the edge inward. A favourite star takes 28 dp and a playing
      // dot takes 20 dp, and textLeft to rightEdge is what the text may use.
      float rightEdge = right - this.density * 12;
      if (this.favorites.contains(channel.getId())) {
         this.drawStar(canvas, rightEdge - 8 * this.density, midY, 8 * this.density);
         rightEdge -= 16 * this.density + 12 * this.density;
      }

      if (playing) {
         this.paint.setColor(this.highlightColor);
         canvas.drawCircle(rightEdge - 4 * this.density, midY, 4 * this.density, this.paint);
         rightEdge -= 8 * this.density + 12 * this.density;
      }

      float textLeft = this.density * 12 + (logoLeft + logoSize * this.density);
      // The space the name and programme text may fill before being cut with an ellipsis.
      float textWidth = rightEdge - textLeft;
      // The registry maps channel id to time slots. The first slot with start <= now < end wins,
      // so list order matters when slots overlap.
      List nowNext = (List)ViewRefresher.instance.getRegistry().get(channel.getId());
      ProgramTimeSlot current = null;
      if (nowNext != null) {
         for (Object item : nowNext) {
            ProgramTimeSlot slot = (ProgramTimeSlot)item;
            if (slot.getStartTime() <= now && slot.getEndTime() > now) {
               current = slot;
               break;
            }
         }
      }

      this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
      this.textPaint.setTextSize(15 * this.textScale);
      this.textPaint.setColor(focused ? this.onInkColor : this.inkColor);
      // With no current programme the name is centred vertically. Otherwise it moves up 6 dp to
      // make room for the programme line and bar below it.
      float nameY = current != null ? midY - 6 * this.density : 5 * this.textScale + midY;
      CharSequence nameText = TextUtils.ellipsize(channel.getName(), this.textPaint, textWidth, TextUtils.TruncateAt.END);
      canvas.drawText(nameText, 0, nameText.length(), textLeft, nameY, this.textPaint);
      if (current != null) {
         this.textPaint.setTextSize(12 * this.textScale);
         this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
         this.textPaint.setColor(this.highlightColor);
         String startText = this.formatTime(current.getStartTime()) + " ";
         float progY = midY + 11 * this.density;
         canvas.drawText(startText, textLeft, progY, this.textPaint);
         float startWidth = this.textPaint.measureText(startText);
         this.textPaint.setTypeface(Typeface.DEFAULT);
         this.textPaint.setColor(focused ? this.onInkSoftColor : this.softColor);
         CharSequence summary = TextUtils.ellipsize(current.getTitle(), this.textPaint, textWidth - startWidth, TextUtils.TruncateAt.END);
         canvas.drawText(summary, 0, summary.length(), startWidth + textLeft, progY, this.textPaint);
         float barTop = midY + 17 * this.density;
         this.paint.setColor(this.lineColor);
         float barInset = 8;
         canvas.drawRect(textLeft, barTop, rightEdge - barInset * this.density, barTop + this.density * 2, this.paint);
         // Fraction of the slot already played. Example: slot 20:00–21:00 at 20:15 gives 15/60 =
         // 0.25, so a quarter of the bar is filled. The max(1, …) keeps a zero-length slot from
         // dividing by zero.
         float progress = RangesKt.coerceIn((float)(now - current.getStartTime()) / Math.max(1L, current.getEndTime() - current.getStartTime()), 0.0F, 1.0F);
         this.paint.setColor(this.highlightColor);
         canvas.drawRect(textLeft, barTop, textLeft + (rightEdge - barInset * this.density - textLeft) * progress, barTop + 2 * this.density, this.paint);
      }

   }

   private final void dispatchEvent(String name, WritableMap payload) {
      int id = this.getId();
      // When no dispatcher is found for this view's tag, the event is dropped with no error.
      EventDispatcher dispatcher = UIManagerHelper.getEventDispatcherForReactTag(this.reactContext, id);
      if (dispatcher != null) {
         dispatcher.dispatchEvent(new GradeEvent(UIManagerHelper.getSurfaceId(this.reactContext), id, name, payload));
      }

   }

   private final String formatTime(long millis) {
      return this.timeFormat.format(new Date(millis));
   }

   /**
    * The logo is the main URL and the fallback logo is used when it is null. Alternatives from
    * the logo key, ready URLs and fallback logo are tried only when the main URL is reported failing. A null
    * return makes drawRow draw initials.
    */
   private final Bitmap loadLogo(ChannelGuide channel, int targetSize) {
      String logoUrl = channel.getLogo();
      if (logoUrl == null) {
         String fallbackUrl = channel.getFallbackLogo();
         return fallbackUrl != null ? ImageCacheManager.INSTANCE.fetchBitmap(fallbackUrl, targetSize) : null;
      }

      ImageCacheManager cache = ImageCacheManager.INSTANCE;
      Bitmap cached = cache.fetchBitmap(logoUrl, targetSize);
      if (cached != null) {
         return cached;
      }

      if (!cache.isFailing(logoUrl)) {
         return null;
      }

      String alternative = cache.selectReadyUrl(channel.getLogoKey(), channel.getReadyUrls(), channel.getFallbackLogo());
      if (alternative == null) {
         return null;
      }

      return cache.fetchBitmap(alternative, targetSize);
   }

   /**
    * Scrolls just enough to keep the selected row inside the padding. Example at density 1 with a
    * title: row 10 spans 632–690, and with height 400 and scrollY 0 its bottom is past 392, so
    * scrollY becomes 690-400+8 = 298. When row 0 is selected, the extra offset scrolls back to 0
    * so the header shows again.
    */
   private final void clampScroll() {
      if (this.getHeight() != 0) {
         float top = this.getInicioLinhas() + this.selectedIndex * this.rowHeight;
         float bottom = this.rowHeight + top;
         if (top - this.scrollY < this.padding) {
            float firstRowOffset;
            if (this.selectedIndex == 0) {
               firstRowOffset = this.getInicioLinhas() - this.padding;
            } else {
               firstRowOffset = 0.0F;
            }

            this.scrollY = Math.max(0.0F, top - this.padding - firstRowOffset);
         } else if (bottom - this.scrollY > this.getHeight() - this.padding) {
            this.scrollY = bottom - this.getHeight() + this.padding;
         }
      }

   }

   /** Tenta focar a view até 15 vezes, a cada 100 ms, enquanto houver foco pendente. */
   private final void requestFocusRetry(int tentativa) {
      // Stops as soon as the view is shown, laid out and focused, or as soon as pendingFocusId is
      // cleared. It counts the first call and then up to 15 retries 100 ms apart, before giving
      // up.
      if (this.pendingFocusId != null) {
         if (this.isShown() && this.getWidth() > 0 && (this.isFocused() || this.requestFocus())) {
            // Cleared only after requestFocus returns, so the onFocusChanged that it triggers
            // still sees a pending id and keeps the chosen row.
            this.pendingFocusId = null;
         } else if (tentativa < 15) {
            this.postDelayed(() -> retryFocus(this, tentativa), 100L);
         } else {
            this.pendingFocusId = null;
         }
      }
   }

   private static final void retryFocus(ChannelListView view, int tentativa) {
      view.requestFocusRetry(tentativa + 1);
   }

   private static final Typeface loadTitleTypeface(ChannelListView view) {
      try {
         return Typeface.createFromAsset(view.getContext().getAssets(), "fonts/BricolageGrotesque-ExtraBold.ttf");
      } catch (Exception e) {
         return Typeface.DEFAULT_BOLD;
      }
   }

   /**
    * Converts a row index to its on-screen top by taking scrollY off its content position.
    */
   private final float rowTop(int index) {
      return this.getInicioLinhas() + index * this.rowHeight - this.scrollY;
   }

   /**
    * Each current colour is passed as its own fallback, so keys that are missing or can't be
    * parsed keep their values.
    */
   public final void applyTheme(ReadableMap m) {
      this.inkColor = readColor(m, "tinta", this.inkColor);
      this.softColor = readColor(m, "suave", this.softColor);
      this.mutedColor = readColor(m, "apagada", this.mutedColor);
      this.cardColor = readColor(m, "cartao", this.cardColor);
      this.lineColor = readColor(m, "linha", this.lineColor);
      this.highlightColor = readColor(m, "destaque", this.highlightColor);
      this.blockColor = readColor(m, "bloco", this.blockColor);
      this.onInkColor = readColor(m, "sobreTinta", this.onInkColor);
      this.onInkSoftColor = readColor(m, "sobreTintaSuave", this.onInkSoftColor);
      this.playingColor = readColor(m, "tocando", this.playingColor);
      this.paperColor = readColor(m, "papel", this.paperColor);
      this.invalidate();
   }

   public final List<ChannelGuide> getCanais() {
      return this.channels;
   }

   public final boolean getEntrarNoTopo() {
      return this.enterAtTop;
   }

   public final Set<String> getFavoritos() {
      return this.favorites;
   }

   public final String getTitulo() {
      return this.title;
   }

   public final String getTocando() {
      return this.nowPlaying;
   }

   public final String getTotal() {
      return this.total;
   }

   public final String getVazio() {
      return this.emptyText;
   }

   /**
    * Seleciona a linha do canal pelo id e pede o foco, repetindo enquanto a
    * view ainda não pode recebê-lo.
    */
   public final void selectChannel(String channelId) {
      // A null or empty id, or an id not in the list, leaves selection, scroll and focus as they
      // were.
      if (channelId != null && channelId.length() != 0) {
         Iterator<ChannelGuide> iterator = this.channels.iterator();
         int i = 0;

         while(true) {
            if (!iterator.hasNext()) {
               i = -1;
               break;
            }

            if (Objects.equals(iterator.next().getId(), channelId)) {
               break;
            }

            ++i;
         }

         if (i >= 0) {
            this.selectedIndex = i;
            this.pendingFocusId = channelId;
            this.clampScroll();
            this.invalidate();
            this.emitVisibleRange();
            this.requestFocusRetry(0);
         }
      }

   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Adds the view to ViewRefresher's set while attached; onDetachedFromWindow removes it
      // again.
      ViewRefresher.instance.getViews().add(this);
   }

   @Override
   protected void onDetachedFromWindow() {
      ViewRefresher.instance.getViews().remove(this);
      super.onDetachedFromWindow();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // Clipping to the view bounds keeps rows that are partly scrolled out from drawing outside
      // it.
      canvas.clipRect(0, 0, this.getWidth(), this.getHeight());
      if (this.title.length() > 0) {
         // The header scrolls with the content, because it sits at the padding offset minus
         // scrollY.
         float headerTop = this.padding - this.scrollY;
         this.textPaint.setTypeface(this.getTitleTypeface());
         this.textPaint.setTextSize(24 * this.textScale);
         this.textPaint.setColor(this.inkColor);
         // Leaves 120 dp on the right for the total, which is right-aligned on the same line.
         CharSequence titleText = TextUtils.ellipsize(this.title, this.textPaint, this.getWidth() - this.margin * 2 - 120 * this.density, TextUtils.TruncateAt.END);
         float baseline = 9 * this.textScale + (this.headerHeight / 2.0F + headerTop);
         canvas.drawText(titleText, 0, titleText.length(), this.density * 4 + this.margin, baseline, this.textPaint);
         this.textPaint.setTypeface(Typeface.DEFAULT);
         this.textPaint.setTextSize(15 * this.textScale);
         this.textPaint.setColor(this.softColor);
         canvas.drawText(this.total, this.getWidth() - this.margin - 4 * this.density - this.textPaint.measureText(this.total), headerTop + this.headerHeight / 2.0F + 5 * this.textScale, this.textPaint);
      }

      if (this.channels.isEmpty()) {
         this.textPaint.setTypeface(Typeface.DEFAULT);
         this.textPaint.setTextSize(15 * this.textScale);
         this.textPaint.setColor(this.softColor);
         canvas.drawText(this.emptyText, this.margin + 24 * this.density, this.getInicioLinhas() + 30 * this.density, this.textPaint);
      } else {
         long now = System.currentTimeMillis();
         int firstVisible = Math.max(0, (int)((this.scrollY - this.getInicioLinhas()) / this.rowHeight));
         int lastVisible = Math.min(this.channels.size() - 1, (int)(this.getHeight() / this.rowHeight) + firstVisible + 1);
         // Draws only the rows from the first to the last visible one, both included, using the
         // same bounds as emitVisibleRange.
         if (firstVisible <= lastVisible) {
            while(true) {
               this.drawRow(canvas, firstVisible, this.rowTop(firstVisible), now);
               if (firstVisible == lastVisible) {
                  break;
               }

               ++firstVisible;
            }
         }
      }

   }

   @Override
   protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
      super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
      if (gainFocus) {
         // With enterAtTop, gaining focus jumps to row 0 unless selectChannel is in the middle of
         // placing focus on a given channel.
         if (this.enterAtTop && this.pendingFocusId == null) {
            this.selectedIndex = 0;
            this.scrollY = 0.0F;
         }

         this.clampScroll();
         this.emitFocus();
      }

      this.invalidate();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent evento) {
      switch (keyCode) {
         // Up moves one row. At row 0 it returns false, so the key is not handled here and can move
         // focus out of the view.
         case KeyEvent.KEYCODE_DPAD_UP:
            if (this.selectedIndex == 0) {
               return false;
            }

            --this.selectedIndex;
            break;
         // Down moves one row. At the last row, or in an empty list, it still returns true, so the
         // key is used up and focus stays in the view.
         case KeyEvent.KEYCODE_DPAD_DOWN:
            if (this.selectedIndex >= this.channels.size() - 1) {
               return true;
            }

            ++this.selectedIndex;
            break;
         // Confirm keys only start tracking on key-down, so that onKeyLongPress can fire. The open
         // action waits for onKeyUp, and the flag is reset only on the first, non-repeated press.
         case KeyEvent.KEYCODE_DPAD_CENTER:
         case KeyEvent.KEYCODE_ENTER:
         case KeyEvent.KEYCODE_NUMPAD_ENTER:
            evento.startTracking();
            if (evento.getRepeatCount() == 0) {
               this.longPressed = false;
            }

            return true;
         default:
            return super.onKeyDown(keyCode, evento);
      }

      // After any move: bring the row into view, redraw, then report the visible range and the new
      // focus index.
      this.clampScroll();
      this.invalidate();
      this.emitVisibleRange();
      this.emitFocus();
      return true;
   }

   @Override
   public boolean onKeyLongPress(int keyCode, KeyEvent evento) {
      // A long press sends topFavoritar and sets longPressed, which stops the following key-up
      // from also sending topAbrir.
      if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
         return super.onKeyLongPress(keyCode, evento);
      } else {
         this.longPressed = true;
         if (!this.channels.isEmpty()) {
            WritableMap payload = Arguments.createMap();
            payload.putInt("indice", this.selectedIndex);
            this.dispatchEvent("topFavoritar", payload);
         }

         return true;
      }
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent evento) {
      if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
         return super.onKeyUp(keyCode, evento);
      } else {
         // Opening is skipped after a long press, after a canceled event, or when there are no
         // channels. The flag is always cleared so the next press starts fresh.
         if (!this.longPressed && !evento.isCanceled() && !this.channels.isEmpty()) {
            WritableMap payload = Arguments.createMap();
            payload.putInt("indice", this.selectedIndex);
            this.dispatchEvent("topAbrir", payload);
         }

         this.longPressed = false;
         return true;
      }
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // A new size changes how many rows fit, so scroll is clamped again and the range sent again.
      this.clampScroll();
      this.emitVisibleRange();
   }

   @Override
   protected void onVisibilityChanged(View changedView, int visibility) {
      super.onVisibilityChanged(changedView, visibility);
      // Any running chain is removed first, so switching visibility back and forth never leaves
      // two refresh loops running.
      this.removeCallbacks(this.refreshTask);
      if (visibility == View.VISIBLE) {
         this.postDelayed(this.refreshTask, 30000L);
      }

   }

   public final void setCanais(List<ChannelGuide> v) {
      // Remembers the id of the selected channel so that selection can follow it into the new
      // list.
      ChannelGuide previous = CollectionsKt.getOrNull(this.channels, this.selectedIndex);
      String previousId;
      if (previous != null) {
         previousId = previous.getId();
      } else {
         previousId = null;
      }

      boolean rebasear = false;
      // Keeps the selection on the same channel only when the old list was not empty, had a
      // selected id, and the new list contains that id.
      if (!this.channels.isEmpty() && previousId != null && !v.isEmpty()) {
         Iterator<ChannelGuide> iterator = v.iterator();

         while(iterator.hasNext()) {
            if (Objects.equals(iterator.next().getId(), previousId)) {
               rebasear = true;
               break;
            }
         }
      }

      this.channels = v;
      int newIndex = -1;
      if (rebasear) {
         int position = 0;

         for (ChannelGuide channel : v) {
            if (Objects.equals(channel.getId(), previousId)) {
               newIndex = position;
               break;
            }

            ++position;
         }
      } else {
         // Otherwise the old index is kept but limited to the new size and the list scrolls to the
         // top. For an empty list this gives index 0.
         newIndex = Math.min(this.selectedIndex, Math.max(0, v.size() - 1));
      }

      this.selectedIndex = newIndex;
      // Resetting the last range makes the posted emitVisibleRange send an event even if the new
      // range equals the old one.
      this.visibleRange = new Pair(-1, -1);
      if (rebasear) {
         this.clampScroll();
      } else {
         this.scrollY = 0.0F;
      }

      this.invalidate();
      this.post(() -> postVisibleRange(this));
   }

   public final void setEntrarNoTopo(boolean enterAtTop) {
      this.enterAtTop = enterAtTop;
   }

   public final void setFavoritos(Set<String> v) {
      this.favorites = v;
      this.invalidate();
   }

   public final void setTitulo(String title) {
      this.title = title;
      this.clampScroll();
      this.invalidate();
      this.emitVisibleRange();
   }

   public final void setTocando(String v) {
      this.nowPlaying = v;
      this.invalidate();
   }

   public final void setTotal(String total) {
      this.total = total;
      this.invalidate();
   }

   public final void setVazio(String emptyText) {
      this.emptyText = emptyText;
      this.invalidate();
   }
}

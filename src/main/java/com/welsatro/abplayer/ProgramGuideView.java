/*
 * Draws the TV programme guide on a canvas and drives it with a TV remote. Each channel gets one
 * row: its logo and name, then its programmes as blocks on a time axis that all rows share and
 * that starts at the current half hour, with a mark at the current time. The programmes come from
 * the shared ViewRefresher registry, where GradeTVDados stores them, and GradeTVDados redraws the
 * view through ViewRefresher while it is attached. Up and down move selectedIndex and keep it on
 * screen with clampScroll; the moves, the confirm keys and the visible range of rows reach React
 * Native as topSelecionar, topAbrir and topVisiveis events.
 */
package com.welsatro.abplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class ProgramGuideView extends View {
    /** O eixo do tempo começa na meia hora corrente. */
    private static final long HALF_HOUR = 30 * 60_000L;

    private final ThemedReactContext reactContext;
    private final float density;
    private final float textScale;
    private final float rowHeight;
    /** Height of the time labels above the rows; the rows scroll below it. */
    private final float headerHeight;
    private final float margin;
    /** Width of the logo and name column; the time axis starts right after it. */
    private final float channelWidth;
    private final float minuteWidth;

    private List<ChannelItem> channels;
    private String emptyText;
    private int selectedIndex;
    /** Pixels the rows are scrolled up under the header; clampScroll keeps it at zero or above. */
    private float scrollY;
    /** Last visible range sent; (-1, -1) until the first one. */
    private Pair visibleRange;

    private int inkColor;
    private int softColor;
    private int mutedColor;
    private int cardColor;
    private int highlightColor;
    private int blockColor;
    private int onInkColor;
    private int paperColor;

    private final Paint paint;
    private final TextPaint textPaint;
    private final RectF rect;
    private final SimpleDateFormat timeFormat;

    public ProgramGuideView(ThemedReactContext ctx) {
        super(ctx);
        reactContext = ctx;
        density = getResources().getDisplayMetrics().density;
        textScale = getResources().getConfiguration().fontScale * density;
        rowHeight = 58 * density;
        headerHeight = 28 * density;
        margin = 10 * density;
        channelWidth = 200 * density;
        minuteWidth = 5 * density;
        channels = CollectionsKt.emptyList();
        emptyText = "";
        inkColor = Color.parseColor("#E8EAEE");
        softColor = Color.parseColor("#B3BBC8");
        mutedColor = Color.parseColor("#808A9A");
        cardColor = Color.parseColor("#161920");
        highlightColor = Color.parseColor("#F2452B");
        blockColor = Color.parseColor("#2A3140");
        onInkColor = Color.WHITE;
        paperColor = Color.parseColor("#0E1014");
        visibleRange = new Pair(-1, -1);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        rect = new RectF();
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public final void setCanais(List<ChannelItem> v) {
        channels = v;
        selectedIndex = Math.min(selectedIndex, Math.max(0, v.size() - 1));
        // A new list sends its visible range even when it equals the last one.
        visibleRange = new Pair(-1, -1);
        clampScroll();
        invalidate();
        post(this::emitVisibleRange);
    }

    public final void setVazio(String v) {
        emptyText = v;
        invalidate();
    }

    /** Same keys and defaults as ChannelListView for the same roles. */
    public final void applyTheme(ReadableMap m) {
        inkColor = ChannelListView.readColor(m, "tinta", inkColor);
        softColor = ChannelListView.readColor(m, "suave", softColor);
        mutedColor = ChannelListView.readColor(m, "apagada", mutedColor);
        cardColor = ChannelListView.readColor(m, "cartao", cardColor);
        highlightColor = ChannelListView.readColor(m, "destaque", highlightColor);
        blockColor = ChannelListView.readColor(m, "bloco", blockColor);
        onInkColor = ChannelListView.readColor(m, "sobreTinta", onInkColor);
        paperColor = ChannelListView.readColor(m, "papel", paperColor);
        invalidate();
    }

    /** X of an instant on the time axis, 5 dp a minute from the axis start. */
    private float timeX(long time, long axisStart) {
        return margin + channelWidth + (time - axisStart) / 60_000f * minuteWidth;
    }

    private int firstVisible() {
        return (int) (scrollY / rowHeight);
    }

    /** A row that shows only in part still counts as visible. */
    private int lastVisible() {
        int last = (int) Math.ceil((scrollY + getHeight() - headerHeight) / rowHeight) - 1;
        return Math.min(channels.size() - 1, last);
    }

    /** Scrolls just enough for the whole selected row to show below the header. */
    private void clampScroll() {
        if (getHeight() == 0) return;
        float top = selectedIndex * rowHeight;
        float area = getHeight() - headerHeight;
        if (top < scrollY) {
            scrollY = top;
        } else if (top + rowHeight > scrollY + area) {
            scrollY = top + rowHeight - area;
        }
        scrollY = Math.max(0f, scrollY);
    }

    private void emitVisibleRange() {
        if (getHeight() == 0 || channels.isEmpty()) return;
        int first = firstVisible();
        int last = lastVisible();
        Pair range = new Pair(first, last);
        if (!Objects.equals(range, visibleRange)) {
            visibleRange = range;
            WritableMap payload = Arguments.createMap();
            payload.putInt("de", first);
            payload.putInt("ate", last);
            dispatchEvent("topVisiveis", payload);
        }
    }

    private void emitIndex(String name) {
        if (channels.isEmpty()) return;
        WritableMap payload = Arguments.createMap();
        payload.putInt("indice", selectedIndex);
        dispatchEvent(name, payload);
    }

    private void dispatchEvent(String name, WritableMap payload) {
        int id = getId();
        EventDispatcher dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id);
        if (dispatcher != null) {
            dispatcher.dispatchEvent(new GradeEvent(UIManagerHelper.getSurfaceId(reactContext), id, name, payload));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewRefresher.instance.getViews().add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewRefresher.instance.getViews().remove(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clampScroll();
        emitVisibleRange();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipRect(0, 0, getWidth(), getHeight());
        textPaint.setTypeface(Typeface.DEFAULT);
        if (channels.isEmpty()) {
            textPaint.setTextSize(15 * textScale);
            textPaint.setColor(softColor);
            canvas.drawText(emptyText, margin + 24 * density, headerHeight + 30 * density, textPaint);
            return;
        }
        long now = System.currentTimeMillis();
        // The half hour of the local clock, which differs from UTC's in zones such as +05:45.
        long axisStart = now - (now + TimeZone.getDefault().getOffset(now)) % HALF_HOUR;
        textPaint.setTextSize(12 * textScale);
        textPaint.setColor(mutedColor);
        for (long t = axisStart; timeX(t, axisStart) < getWidth(); t += HALF_HOUR) {
            canvas.drawText(timeFormat.format(new Date(t)), timeX(t, axisStart) + 4 * density, headerHeight - 10 * density, textPaint);
        }
        canvas.save();
        canvas.clipRect(0, headerHeight, getWidth(), getHeight());
        for (int i = firstVisible(); i <= lastVisible(); i++) {
            drawRow(canvas, i, headerHeight + i * rowHeight - scrollY, axisStart, now);
        }
        canvas.restore();
        paint.setColor(highlightColor);
        float nowX = timeX(now, axisStart);
        canvas.drawRect(nowX - density, headerHeight, nowX + density, getHeight(), paint);
    }

    private void drawRow(Canvas canvas, int index, float top, long axisStart, long now) {
        ChannelItem channel = channels.get(index);
        boolean focused = isFocused() && index == selectedIndex;
        float cardHeight = rowHeight - 6 * density;
        float midY = top + cardHeight / 2;
        float axisLeft = margin + channelWidth;
        rect.set(margin, top, axisLeft - 6 * density, top + cardHeight);
        paint.setColor(focused ? blockColor : cardColor);
        canvas.drawRoundRect(rect, 12 * density, 12 * density, paint);
        if (focused) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(highlightColor);
            rect.inset(density, density);
            canvas.drawRoundRect(rect, 12 * density, 12 * density, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        float logoLeft = margin + 8 * density;
        rect.set(logoLeft, midY - 18 * density, logoLeft + 52 * density, midY + 18 * density);
        paint.setColor(paperColor);
        canvas.drawRoundRect(rect, 12 * density, 12 * density, paint);
        Bitmap logo = channel.getLogo() != null
                ? ImageCacheManager.INSTANCE.fetchBitmap(channel.getLogo(), (int) (30 * density)) : null;
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        if (logo != null) {
            // Fits the logo inside 46×30 dp, keeping its aspect ratio, centred in the box.
            float scale = Math.min(46 * density / logo.getWidth(), 30 * density / logo.getHeight());
            rect.inset((rect.width() - logo.getWidth() * scale) / 2, (rect.height() - logo.getHeight() * scale) / 2);
            canvas.drawBitmap(logo, null, rect, null);
        } else {
            textPaint.setTextSize(12 * textScale);
            textPaint.setColor(softColor);
            String initials = StringsKt.take(channel.getName(), 2).toUpperCase(Locale.ROOT);
            canvas.drawText(initials, rect.centerX() - textPaint.measureText(initials) / 2, midY + 4 * textScale, textPaint);
        }
        float nameLeft = logoLeft + 62 * density;
        textPaint.setTextSize(15 * textScale);
        textPaint.setColor(focused ? onInkColor : inkColor);
        CharSequence name = TextUtils.ellipsize(channel.getName(), textPaint, axisLeft - 14 * density - nameLeft, TextUtils.TruncateAt.END);
        canvas.drawText(name, 0, name.length(), nameLeft, midY + 5 * textScale, textPaint);

        List slots = (List) ViewRefresher.instance.getRegistry().get(channel.getId());
        if (slots == null) return;
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(13 * textScale);
        float axisRight = getWidth() - margin;
        for (Object item : slots) {
            ProgramTimeSlot slot = (ProgramTimeSlot) item;
            // Only the part inside the axis is drawn, so a programme that ended before the half
            // hour, or starts past the right edge, draws nothing.
            float left = Math.max(axisLeft, timeX(slot.getStartTime(), axisStart));
            float right = Math.min(axisRight, timeX(slot.getEndTime(), axisStart));
            if (right <= left) continue;
            boolean playing = slot.getStartTime() <= now && slot.getEndTime() > now;
            rect.set(left + density, top, right - density, top + cardHeight);
            paint.setColor(playing ? blockColor : cardColor);
            canvas.drawRoundRect(rect, 8 * density, 8 * density, paint);
            textPaint.setColor(playing ? onInkColor : softColor);
            CharSequence title = TextUtils.ellipsize(slot.getTitle(), textPaint, right - left - 16 * density, TextUtils.TruncateAt.END);
            canvas.drawText(title, 0, title.length(), left + 8 * density, midY + 5 * textScale, textPaint);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            clampScroll();
            emitIndex("topSelecionar");
        }
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evento) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // At the first row the key is left to the focus system.
                if (selectedIndex == 0) return false;
                selectedIndex--;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (selectedIndex >= channels.size() - 1) return true;
                selectedIndex++;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return true;
            default:
                return super.onKeyDown(keyCode, evento);
        }
        clampScroll();
        invalidate();
        emitVisibleRange();
        emitIndex("topSelecionar");
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent evento) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return super.onKeyUp(keyCode, evento);
        }
        if (!evento.isCanceled()) emitIndex("topAbrir");
        return true;
    }
}

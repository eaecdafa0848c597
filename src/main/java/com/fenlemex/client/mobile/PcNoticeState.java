/*
 * Keeps three scrolling notice panels fed from chat lines: tip for ordinary notices, big for type
 * 8, and control for type 10 command text. accept() filters each line, takes an optional color,
 * strips markup and routes the text to a panel. Each panel advances in fixed steps of 1000/60 ms
 * when update(now) is called. smoothPosition() adds the fraction of a step elapsed since the last
 * step, for drawing. epoch() clears everything when its value changes. The caller supplies text
 * width as a function, so wrapping follows whatever font measures it.
 */
package com.fenlemex.client.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PcNoticeState
{
    final Board tip = new Board(false);
    final Board big = new Board(true);
    final Control control = new Control();
    /**
     * Starts at -1, so the first call with any other value clears all panels.
     */
    private int epoch = -1;

    void epoch(int nextEpoch)
    {
        if(epoch != nextEpoch)
        {
            clear();
            epoch = nextEpoch;
        }
    }
    void clear(){tip.clear();big.clear();control.clear();}
    void accept(PcChatFeed.Line line,String source,long now,
                ToDoubleFunction<String> width)
    {
        // Drops lines the feed marks hidden and lines with no text.
        if(!line.noticeVisible()||source==null||source.isEmpty())return;
        // Type 10 goes to the control panel unchanged; other lines containing "|I" followed later
        // by "|i" are skipped.
        if(line.type==PcChatTypes.CONTROL_NOTICE)control.command(source,now,width);
        else if(!source.matches("(?s).*\\|I.*\\|i.*"))
        {
            int color=line.type==PcChatTypes.BIG_NOTICE?0xfff2e7c1:0xffffffff;
            // A leading "|c" with eight hex digits sets the color. It is parsed as a long because
            // values such as FF00FF00 exceed int range.
            Matcher matcher=Pattern.compile("^\\|c([0-9a-fA-F]{8})").matcher(source);
            if(matcher.find())color=(int)Long.parseLong(matcher.group(1),16);
            // Strips every color code, then "|r" and "@" followed by four digits. Lines left
            // empty, or older than ten seconds, are dropped.
            String text=source.replaceAll("\\|c[a-zA-Z0-9]{0,8}","");
            text=text.replace("|r","").replaceAll("@[0-9]{4}","");
            if(!text.isEmpty()&&line.ageMillis<=10000)
                (line.type==PcChatTypes.BIG_NOTICE?big:tip).append(text,now,width,color);
        }
    }
    /**
     * A list that scrolls upward. position and destination are pixel offsets, and step is one
     * scroll unit, which is two lines on the big board.
     */
    static final class Board
    {
        final ArrayList<Entry> lines=new ArrayList<>();
        final boolean big;
        final int waitMillis;
        int step,lineHeight,position,destination;
        int fontExtra;
        long nextScroll;
        double clock;
        /**
         * Rescales both offsets in proportion so a font change mid-scroll keeps the same relative
         * place; a tip board going from extra 0 to 3 turns step 17 into 20 and position 34 into
         * 40.
         */
        void fontStep(int extra)
        {
            int clamped=Math.max(0,extra);
            if(clamped==fontExtra)return;
            int previous=step;
            lineHeight=(big?23:17)+clamped;
            step=big?lineHeight*2:lineHeight;
            position=(int)Math.round(position*(double)step/previous);
            destination=(int)Math.round(destination*(double)step/previous);
            fontExtra=clamped;
        }
        void fontMetrics(int extra,int rasterHeight)
        {
            fontStep(extra);
            // A line is never shorter than the raster height plus 4.
            int target=Math.max((big?23:17)+fontExtra,rasterHeight+4);
            if(target==lineHeight)return;
            int previous=step;
            lineHeight=target;
            step=big?lineHeight*2:lineHeight;
            position=(int)Math.round(position*(double)step/previous);
            destination=(int)Math.round(destination*(double)step/previous);
        }
        Board(boolean big)
        {
            this.big=big;step=big?46:17;lineHeight=big?23:17;
            waitMillis=big?5000:3000;
        }
        /**
         * Starting one step above zero leaves the first step to bring the text in.
         */
        void clear(){lines.clear();position=destination=-step;nextScroll=0;clock=0;}
        void append(String text,long now,ToDoubleFunction<String> width)
        {append(text,now,width,big?0xfff2e7c1:0xffffffff);}
        void append(String text,long now,ToDoubleFunction<String> width,int color)
        {
            update(now);
            // The first line after empty restarts the clock at now, so update() does not replay
            // the idle time.
            if(lines.isEmpty()){position=destination=-step;clock=now;}
            // At 32 lines, further text is dropped.
            if(lines.size()>=32)return;
            // Big notices wrap once, at the last space before the text gets too wide.
            if(big)
            {int space=text.indexOf(' '),used=0;while(space>=0)
                {if(width.applyAsDouble(text.substring(0,space))>350
                        &&used>0){lines.add(new Entry(text.substring(0,used),now,color));
                            if(lines.size()<32)lines.add(new Entry(text.substring(
                                    used),now,color));nextScroll=now+1000;return;}
                    // used marks the start just after the last space that still fitted, and a
                    // split needs at least one such space.
                    used=space+1;space=text.indexOf(' ',used);}
                if(used>0&&width.applyAsDouble(text)>350){lines.add(new Entry(text.substring(0,used),now,color));
                    if(lines.size()<32)lines.add(new Entry(text.substring(used),now,color));
                    nextScroll=now+1000;return;}}
            // With no usable space, the whole text becomes one line, however wide.
            lines.add(new Entry(text,now,color));nextScroll=now+1000;
        }
        void update(long now)
        {
            if(lines.isEmpty())return;
            // A clock that runs backwards, or a gap over two minutes, resets the board instead of
            // replaying up to 7200 frames.
            if(now<clock||now-clock>120000){clear();return;}
            while(clock+1000.0/60.0<=now&&!lines.isEmpty())
            {clock+=1000.0/60.0;
                // When the wait runs out, the next one is scheduled and destination moves one step
                // ahead; position then climbs one pixel per frame.
                if(clock>nextScroll){nextScroll=(long)clock+waitMillis;destination=position+step;}
                // Once position passes the height of all lines, the board wraps to -step. The big
                // board drops every line, while tip drops only lines more than five seconds older
                // than the board clock.
                if(destination>position&&++position>lines.size()*lineHeight)
                {position=destination=-step;
                    if(big)lines.clear();
                    else{long limit=(long)clock;
                        lines.removeIf(line->limit-line.madeAt>5000);}
                }
            }
        }
        boolean visible(){return !lines.isEmpty();}
        List<Entry>lines(){return lines;}
        /**
         * Adds the in-between fraction only while moving toward destination.
         */
        float smoothPosition(long now){return position+(destination>position
                ?(float)Math.min(1,Math.max(0,(now-clock)*60/1000)):0);}
    }
    /**
     * A panel of 23-pixel rows driven by "#start", "#send" and "#end" commands, with plain text
     * accumulating lines in between.
     */
    static final class Control
    {
        final ArrayList<String> lines=new ArrayList<>();
        int height=46,nextCount,previousCount;
        int destination,position;
        boolean changing,scrolling,shown;
        double clock;
        void clear(){lines.clear();height=46;nextCount=previousCount=0;
            destination=position=0;scrolling=changing=shown=false;clock=0;}
        /**
         * Wraps at the last space before 450 pixels and adds at most 32 lines. A remainder that
         * fits is added whole.
         */
        void append(String text,ToDoubleFunction<String> width)
        {
            while(!text.isEmpty()&&lines.size()<32)
            {int split=text.indexOf(' '),used=0;
                while(split>=0)
                {if(width.applyAsDouble(text.substring(0,split))>450&&used>0)
                        break;used=split+1;split=text.indexOf(' ',split+1);}
                if(split<0&&(used==0||width.applyAsDouble(text)<=450)){lines.add(text);return;}
                lines.add(text.substring(0,used));text=text.substring(used);}
        }
        /**
         * "#start" sizes the panel to the current lines plus two rows and remembers the count.
         * "#send" scrolls in the lines added since. "#end", or "#send" while previousCount is 0,
         * clears the panel.
         */
        void command(String value,long now,ToDoubleFunction<String> width)
        {
            if(value.equals("#end")){clear();return;}
            if(!value.equals("#start")&&!value.equals("#send")){append(value,width);return;}
            if(value.equals("#send")&&previousCount==0){clear();return;}
            update(now);
            if(value.equals("#start"))
            {height=(lines.size()+2)*23;previousCount=lines.size();
                scrolling=false;changing=true;}
            else{scrolling=true;nextCount=lines.size()-previousCount;}
            // The first show starts fully above at -height and then slides down.
            if(!shown){position=destination=-height;clock=now;shown=true;}
        }
        void update(long now)
        {if(!shown)return;
            if(changing){changing=false;destination=position+height;}
            // Counts whole frames only; the clock advances by exactly those frames, so any
            // leftover time carries to the next call.
            long frames=Math.max(0,(long)((now-clock)*60/1000));
            clock+=frames*1000.0/60.0;
            if(scrolling)
            {position+=(int)Math.min(frames,Math.max(0,(previousCount+2)*23+1-position));
                if(position>(previousCount+2)*23)
                {previousCount+=nextCount;nextCount=0;scrolling=false;}
            }else if(destination>position&&position<0)
                position+=(int)Math.min(frames,-position);
        }
        /**
         * Visible only after a command has shown the panel and while lines exist.
         */
        boolean visible(){return shown&&!lines.isEmpty();}
        float smoothPosition(long now)
        {return position+(scrolling||destination>position&&position<0
                ?(float)Math.min(1,Math.max(0,(now-clock)*60/1000)):0);}
    }
    /**
     * madeAt drives the tip board's five-second expiry.
     */
    static final class Entry
    {
        final String text;final long madeAt;final int color;
        Entry(String text,long madeAt,int color)
        {this.text=text;this.madeAt=madeAt;this.color=color;}
    }
}

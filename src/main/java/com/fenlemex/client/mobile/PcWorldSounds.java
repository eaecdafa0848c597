/*
 * Plays world sound effects pushed from native code. Short one-shot samples go through a
 * SoundPool, and looping or streamed ambience goes through MediaPlayer instances. Every field
 * except voiceDuck is touched only on the private handler thread: the constructor posts pool
 * creation and the first poll, and the public methods post their work instead of running it on the
 * caller's thread. Each poll first advances any native warmup request, then drains packed event
 * records, then reapplies ambience volumes and reschedules itself. Samples are kept in an LRU
 * cache bounded by count and estimated bytes, and each sample's temporary file is deleted once
 * decoding ends.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

final class PcWorldSounds {
    private static final int MAX_SAMPLES = 128;
    private static final int MAX_PCM = 16 * 1024 * 1024;
    private static final int MAX_AMBIENCE = 16;
    private static final int MAX_PENDING = 24;
    /**
     * Events older than FRESH_MS are dropped. A sample that started a stream is protected from
     * eviction for BUSY_MS. A warmup generation that is not fully ready within WARM_MS is reported
     * as failed.
     */
    private static final long FRESH_MS = 250L, BUSY_MS = 20_000L, WARM_MS = 30_000L;
    private final AssetManager assets; private final SharedPreferences prefs;
    private final HandlerThread thread = new HandlerThread("PC world audio");
    private final Handler worker; private SoundPool pool;
    /**
     * Access-ordered, so every get moves a sample to the end and iteration in load() starts from
     * the least recently used entry.
     */
    private final LinkedHashMap<Long,Sample> samples = new LinkedHashMap<>(128,.75f,true);
    private final HashMap<Long,Ambient> ambience = new HashMap<>();
    /**
     * cachedBytes is the sum of Sample.bytes over the cache and is compared against MAX_PCM.
     */
    private int cachedBytes; private boolean active, released;
    private long warmGeneration, warmStarted, oneShotSerial;
    /**
     * Written from any thread by setVoiceDuck and read on the worker, hence volatile. It scales
     * both one-shot and ambience gain.
     */
    private volatile float voiceDuck = 1f;
    PcWorldSounds(Context context) {
        assets=context.getAssets(); prefs=context.getSharedPreferences("world_graphics",Context.MODE_PRIVATE);
        thread.start(); worker=new Handler(thread.getLooper());
        worker.post(() -> {
            pool=new SoundPool.Builder().setMaxStreams(32).setAudioAttributes(attributes()).build();
            // SoundPool reports completion on its own thread, so the result is posted back to the
            // worker before shared state is touched. Samples are matched by SoundPool id, the
            // decoded file is no longer needed, and queued requests replay in arrival order;
            // play() drops any that went stale while decoding.
            pool.setOnLoadCompleteListener((p,id,st)->worker.post(()->{
                if(released) return;
                for(Sample sample:samples.values()) if(sample.sound==id){
                    delete(sample.file);sample.file=null;sample.ready=st==0;sample.failed=st!=0;
                    if(st!=0)Log.w("Korhan2Mobile","PC sound decode failed: sample="+id+" status="+st);
                    while(!sample.requests.isEmpty())play(sample,sample.requests.removeFirst());return;}
            }));
            poll();
        });
    }
    private static AudioAttributes attributes(){return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();}
    /**
     * Only a change of value does anything. Deactivating pauses all pool streams, releases every
     * ambience player and drops queued one-shot requests.
     */
    void setActive(boolean value){worker.post(()->{if(!released&&active!=value){active=value;if(!value){pool.autoPause();clearAmbience();for(Sample sample:samples.values())sample.requests.clear();}}});}
    private void poll(){
        if(released)return;
        boolean warming=warmup(); long[] events=nativeDrain(); long now=SystemClock.uptimeMillis();
        // each event: sound id, left gain bits, right gain bits, timestamp, kind, voice key
        if(events!=null)for(int i=0;i+5<events.length;i+=6){
            // Gains travel as raw float bits in the low 32 bits of each long.
            long sound=events[i],time=events[i+3],voice=events[i+5]; int kind=(int)events[i+4];
            // Stop and clear events are handled regardless of age. Other events pass when their
            // timestamp is zero, or when the player is active and the timestamp, taken on the
            // uptimeMillis clock, is at most 250 ms old. For example, now 10_300 and time 10_000
            // is dropped.
            if(kind==4)clearAmbience(); else if(kind==3)stopAmbient(voice); else if(time==0||active&&now-time<=FRESH_MS){
                float left=Float.intBitsToFloat((int)events[i+1]),right=Float.intBitsToFloat((int)events[i+2]);
                if(kind==1||kind==2)updateAmbient(sound,voice,left,right,kind==2);
                else if(time!=0||!warming){Sample sample=load(sound); if(sample!=null&&time!=0){Request request=new Request(left,right,time);
                    if(sample.ready)play(sample,request);else if(sample.requests.size()<MAX_PENDING)sample.requests.add(request);}}
            }
        }
        // Gain is reapplied every tick, so changes to the effect volume preference reach ambience
        // players.
        if(active)for(Ambient ambient:ambience.values())if(ambient.ready)volume(ambient);
        // Polls about once per frame while active and more slowly otherwise. After release() the
        // chain stops, because poll returns before rescheduling.
        worker.postDelayed(this::poll,active?16L:50L);
    }
    /**
     * Expects [generation, sample ids...]. Returns true while the current generation is still
     * loading, which makes poll skip preload-only events. Completion, whether success or failure,
     * is reported to native code and returns false.
     */
    private boolean warmup(){
        long[] request=nativeWarmup(); if(request==null||request.length<2)return false; long now=SystemClock.uptimeMillis();
        // A new generation unpins every cached sample and restarts the 30 s timer. The listed ids
        // are pinned again below, so eviction cannot drop them.
        if(warmGeneration!=request[0]){warmGeneration=request[0];warmStarted=now;for(Sample sample:samples.values())sample.pinned=false;}
        boolean ready=true,failed=false;
        for(int i=1;i<request.length;i++){Sample sample=load(request[i]);if(sample!=null)sample.pinned=true;ready&=sample!=null&&sample.ready;failed|=sample!=null&&sample.failed;}
        // A sample that load() could not fit counts as not ready rather than failed, so it ends
        // the warmup only through the timeout.
        if(failed||now-warmStarted>WARM_MS){nativeWarmupComplete(warmGeneration,false);Log.e("Korhan2Mobile","PC audio warmup failed: generation="+warmGeneration);return false;}
        if(ready){nativeWarmupComplete(warmGeneration,true);Log.i("Korhan2Mobile","PC audio warmup ready: samples="+(request.length-1)+" generation="+warmGeneration);return false;}
        return true;
    }
    /**
     * Tries the WAV asset first and falls back to MP3 only when the WAV lookup throws.
     */
    private File audioFile(long id) throws IOException{
        try{return PcAssets.cacheFile(assets,String.format(Locale.ROOT,"pc/mob-sounds/%016x.wav",id));}
        catch(IOException ignored){return PcAssets.cacheFile(assets,String.format(Locale.ROOT,"pc/mob-sounds/%016x.mp3",id));}
    }
    /**
     * Returns the cached entry, a new loading entry, a failed placeholder, or null when the cache
     * is full and nothing can be evicted. A failed placeholder stays cached with zero bytes and
     * sound 0, so that id is not retried until eviction removes it.
     */
    private Sample load(long id){
        Sample sample=samples.get(id); if(sample!=null)return sample; File file=null;
        try{
            file=audioFile(id);
            boolean wav;
            try(FileInputStream input=new FileInputStream(file)){byte[] head=new byte[4];wav=input.read(head)==4&&head[0]=='R'&&head[1]=='I'&&head[2]=='F'&&head[3]=='F';}
            // WAV data is charged at its file length and refused above 1 MiB. Other files are
            // charged a flat 1 MiB, so at most 16 of them fit under MAX_PCM at once.
            int bytes=wav?(int)Math.min(file.length(),1024*1024):1024*1024;
            if(wav&&file.length()>1024*1024)throw new IOException("PCM exceeds SoundPool cap");
            // evict idle, unpinned samples until the new one fits
            while(samples.size()>=MAX_SAMPLES||cachedBytes+bytes>MAX_PCM){
                boolean evicted=false;
                for(Iterator<Sample> iterator=samples.values().iterator();iterator.hasNext();){Sample candidate=iterator.next();
                    // Only unpinned, settled samples with no queued requests and no stream started
                    // in the last 20 s are evicted, oldest first, one per pass.
                    if(!candidate.pinned&&(candidate.ready||candidate.failed)&&candidate.requests.isEmpty()&&candidate.busyUntil<=SystemClock.uptimeMillis()){pool.unload(candidate.sound);cachedBytes-=candidate.bytes;delete(candidate.file);iterator.remove();evicted=true;break;}}
                if(!evicted)return null;
            }
            // Loading is asynchronous: the entry becomes ready only after the completion listener
            // runs.
            sample=new Sample();sample.sound=pool.load(file.getAbsolutePath(),1);
            if(sample.sound==0)throw new IOException("SoundPool rejected source");
            // Clearing file hands the temporary file to the sample, so finally does not delete it
            // before SoundPool has read it.
            sample.file=file;sample.bytes=bytes;cachedBytes+=bytes;samples.put(id,sample);file=null;return sample;
        }catch(IOException io){Log.w("Korhan2Mobile","PC sound unavailable: "+Long.toHexString(id)+" ("+io.getMessage()+")");sample=new Sample();sample.failed=true;samples.put(id,sample);return sample;}
        finally{delete(file);}
    }
    /**
     * Age is checked again at play time because queued requests may have waited for decoding. The
     * stream is played at priority 1 with no loop and normal rate; a successful start marks the
     * sample busy for BUSY_MS.
     */
    private void play(Sample sample,Request request){if(!active||released||!sample.ready||sample.sound==0||SystemClock.uptimeMillis()-request.time>FRESH_MS)return;float gain=gain();if(gain<=0)return;int stream=pool.play(sample.sound,clamp(request.left*gain),clamp(request.right*gain),1,0,1);if(stream!=0)sample.busyUntil=SystemClock.uptimeMillis()+BUSY_MS;}
    /**
     * Kind 2 loops under the voice key and kind 1 plays once; for example, the third one-shot
     * since creation gets the key -3.
     */
    private void updateAmbient(long sound,long voice,float left,float right,boolean loop){
        // one-shot sounds get a unique negative key so they never replace a looping voice
        long key=loop?voice:-(++oneShotSerial);
        Ambient ambient=ambience.get(key);
        // A different sound on the same key replaces the old player instead of retuning it.
        if(ambient!=null&&ambient.sound!=sound){stopAmbient(key);ambient=null;}
        if(ambient!=null){ambient.left=left;ambient.right=right;if(ambient.ready)volume(ambient);return;}
        // Once MAX_AMBIENCE players exist, new ambience is ignored, while existing players still
        // get gain updates.
        if(ambience.size()>=MAX_AMBIENCE)return;ambient=new Ambient();ambient.sound=sound;ambient.left=left;ambient.right=right;File file=null;
        try{file=audioFile(sound);ambient.player=new MediaPlayer();ambient.player.setAudioAttributes(attributes());
            try(FileInputStream input=new FileInputStream(file)){ambient.player.setDataSource(input.getFD());}
            // The entry is registered before preparing, so stop and clear events can release it
            // while preparation is in flight.
            ambient.player.setLooping(loop);ambience.put(key,ambient);Ambient current=ambient;
            // Each listener first checks that the map still holds this exact player for the key,
            // so a late callback from a replaced player never stops its successor. A player that
            // finishes preparing after deactivation or release is discarded instead of started.
            ambient.player.setOnPreparedListener(media->{if(released||!active||ambience.get(key)!=current){if(ambience.get(key)==current)stopAmbient(key);return;}current.ready=true;volume(current);media.start();});
            ambient.player.setOnCompletionListener(media->{if(ambience.get(key)==current)stopAmbient(key);});
            ambient.player.setOnErrorListener((media,what,extra)->{if(ambience.get(key)==current)stopAmbient(key);Log.w("Korhan2Mobile","PC ambience decoder error: "+what+"/"+extra);return true;});
            ambient.player.prepareAsync();
        }catch(IOException|RuntimeException error){if(ambience.get(key)==ambient)stopAmbient(key);else if(ambient.player!=null)ambient.player.release();Log.w("Korhan2Mobile","PC ambience unavailable: "+Long.toHexString(sound));}
        finally{delete(file);}
    }
    /**
     * Callable from any thread, and unchanged values are ignored. A new value is pushed to
     * prepared ambience players on the worker, while one-shot streams already playing keep their
     * gain.
     */
    void setVoiceDuck(float value){float ducked=clamp(value);if(voiceDuck==ducked)return;voiceDuck=ducked;
        worker.post(()->{if(!released)for(Ambient ambient:ambience.values())if(ambient.ready)volume(ambient);});}
    /**
     * The effect volume preference, defaulting to 1, is shaped by PcAudioPolicy and multiplied by
     * the duck factor.
     */
    private float gain(){return PcAudioPolicy.effectGain(prefs.getFloat("effect_volume",1f))*voiceDuck;}
    /**
     * NaN and infinities become silence; other values are limited to 0..1.
     */
    private static float clamp(float value){return Float.isFinite(value)?Math.max(0f,Math.min(1f,value)):0f;}
    private void volume(Ambient ambient){float gain=gain();ambient.player.setVolume(clamp(ambient.left*gain),clamp(ambient.right*gain));}
    private void stopAmbient(long id){Ambient ambient=ambience.remove(id);if(ambient!=null)ambient.player.release();}
    private void clearAmbience(){for(Ambient ambient:ambience.values())ambient.player.release();ambience.clear();}
    /**
     * A file that cannot be deleted now is scheduled for deletion at VM exit.
     */
    private static void delete(File file){if(file!=null&&!file.delete())file.deleteOnExit();}
    /**
     * Runs after work that was already posted. It marks released first, so late callbacks and the
     * next poll return early, then frees players, the pool and temporary files and lets the looper
     * finish.
     */
    void release(){worker.post(()->{released=true;active=false;clearAmbience();if(pool!=null)pool.release();for(Sample sample:samples.values())delete(sample.file);samples.clear();thread.quitSafely();});}
    private static native long[] nativeDrain();
    private static native long[] nativeWarmup();
    private static native void nativeWarmupComplete(long generation,boolean ok);
    /**
     * time holds the event timestamp that play() measures freshness against.
     */
    private static final class Request{final float left,right;final long time;Request(float l,float r,long g){left=l;right=r;time=g;}}
    /**
     * sound is the SoundPool id, 0 when absent. bytes is what the entry charges against MAX_PCM,
     * and pinned marks membership in the current warmup.
     */
    private static final class Sample{int sound,bytes;boolean ready,failed,pinned;File file;long busyUntil;final ArrayDeque<Request> requests=new ArrayDeque<>();}
    private static final class Ambient{MediaPlayer player;long sound;boolean ready;float left,right;}
}

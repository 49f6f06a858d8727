/*
 * Holds either a TimelineWindow scratch object or a SampleOutput in holder, and gives playlist
 * operations that work only when this instance is the player wrapper type it casts itself to. Each
 * operation follows the same order: check the application thread, count a pending operation,
 * change the playlist, build a TimelineSnapshot from it, and mask the playback info with a
 * resolved period position. It then messages the playback thread and reports the masked info
 * through updatePlaybackInfo. The playback thread receives each change by message, while the
 * masked info is reported at once.
 */
package app.player;

import android.util.Pair;

import app.collect.ArrayItemList;
import app.collect.ItemList;
import app.dispatch.TaskDispatcher;
import app.extractor.SampleOutput;
import app.media.InvalidSeekException;
import app.media.MediaEntry;
import app.media.PlayerControls;
import app.media.Timeline;
import app.media.TimelineWindow;
import app.media.util.Assertions;
import app.media.util.HandlerMessage;
import app.media.util.HandlerWrapper;
import app.media.util.MediaUtil;
import launcher.dispatch.ExoPlayerWrapper;
import app.playback.InternalPlayback;
import app.playback.MediaItemsUpdate;
import app.playback.MediaSourceHolder;
import launcher.dispatch.PeriodSlot;
import launcher.dispatch.PeriodState;
import app.playback.SeekRequest;
import launcher.dispatch.TimelineSnapshot;
import app.source.ItemOrder;
import app.source.MediaSource;
import app.updates.FrameUpdate;

import java.util.ArrayList;

import launcher.callback.AnalyticsEventBus;
import launcher.callback.EventContext;
import launcher.callback.EventMessage;

public abstract class BasePlayer implements PlayerControls {
   /**
    * Set once by whichever constructor runs; the player methods cast it to TimelineWindow and
    * AvcSampleWriter casts it to SampleOutput, so each subclass must use the matching constructor.
    */
   public final Object holder;

   public BasePlayer() {
      this.holder = new TimelineWindow();
   }

   public BasePlayer(SampleOutput output) {
      this.holder = output;
   }

   /**
    * Removes every playlist item, since removeCount is min(Integer.MAX_VALUE, size), and moves the
    * reported position to where the changed timeline leaves it; an empty playlist makes this a
    * no-op.
    */
   public void resyncTimeline() {
      ExoPlayerWrapper player = (ExoPlayerWrapper)this;
      player.verifyApplicationThread();
      ArrayList playlist = player.playlist;
      int size = playlist.size();
      int removeCount = Math.min(Integer.MAX_VALUE, size);
      if(size > 0 && removeCount != 0) {
         PeriodState oldInfo = player.playbackInfo;
         // Window index and content position are taken from the old info before removal, because
         // they drive the period lookup below.
         int windowIndex = player.getCurrentWindowIndexOf(oldInfo);
         long position = player.getContentPosition(oldInfo);
         int sizeBefore = playlist.size();
         ++player.pendingOps;
         player.removeMediaSourcesInternal(removeCount);
         TimelineSnapshot newTimeline = new TimelineSnapshot(playlist, player.shuffleOrder);
         Timeline oldTimeline = oldInfo.timeline;
         Pair periodPosition;
         if(!oldTimeline.isEmpty() && !newTimeline.isEmpty()) {
            long positionUs = MediaUtil.toMicros(position);
            periodPosition = oldTimeline.getPeriodPosition((TimelineWindow)player.holder, player.period, windowIndex, positionUs);
            Object periodUid = periodPosition.first;
            // The old period is absent from the new timeline, so the next period after it is
            // searched for; if one is found, its window's default position is used, otherwise
            // index -1 with the -9223372036854775807 sentinel.
            if(newTimeline.getIndexOfPeriod(periodUid) == -1) {
               int currentIndex = player.currentWindowIndex;
               int newWindowIndex = InternalPlayback.resolveSubsequentPeriod((TimelineWindow)player.holder, player.period, currentIndex, false, periodUid, oldTimeline, newTimeline);
               if(newWindowIndex != -1) {
                  TimelineWindow window = (TimelineWindow)player.holder;
                  newTimeline.getWindow(newWindowIndex, window, 0L);
                  periodPosition = player.resolvePeriodPosition(newTimeline, newWindowIndex, MediaUtil.toMillis(window.defaultPositionUs));
               } else {
                  periodPosition = player.resolvePeriodPosition(newTimeline, -1, -9223372036854775807L);
               }
            }
         } else {
            boolean becameEmpty;
            // Example: a non-empty timeline that becomes empty gives index -1 and the sentinel; if
            // the old timeline was already empty, the old index and position are kept.
            if(!oldTimeline.isEmpty() && newTimeline.isEmpty()) {
               becameEmpty = true;
            } else {
               becameEmpty = false;
            }

            periodPosition = player.resolvePeriodPosition(newTimeline, becameEmpty ? -1 : windowIndex, becameEmpty ? -9223372036854775807L : position);
         }

         PeriodState newInfo = player.maskPlaybackInfo(oldInfo, newTimeline, periodPosition);
         int state = newInfo.playbackState;
         // When all items were removed and the old index lies past the new window count, any state
         // other than 1 or 4 is forced to 4.
         if(state != 1 && state != 4 && removeCount > 0 && removeCount == sizeBefore && windowIndex >= newInfo.timeline.getWindowCount()) {
            newInfo = newInfo.withPlaybackState(4);
         }

         ItemOrder order = player.shuffleOrder;
         HandlerWrapper handler = player.playbackThread.handler;
         HandlerMessage message = HandlerWrapper.obtainHolder();
         // The playback thread gets message 20 with the removed count in arg2 and the current
         // shuffle order as its object.
         message.message = handler.androidHandler.obtainMessage(20, 0, removeCount, order);
         message.sendToTarget();
         // The period-changed argument is true when the masked period uid differs from the current
         // one.
         player.updatePlaybackInfo(newInfo, 0, !newInfo.mediaPeriodId.uid.equals(player.playbackInfo.mediaPeriodId.uid), 4, player.getPlaybackInfoFlags(newInfo), -1);
      }

   }

   /**
    * Seeks to positionMs inside the current window; an index of -1, or one at or past the window
    * count of a non-empty timeline, does nothing.
    */
   public void seekToPosition(long positionMs) {
      ExoPlayerWrapper player = (ExoPlayerWrapper)this;
      int windowIndex = player.getCurrentWindowIndex();
      player.verifyApplicationThread();
      if(windowIndex != -1) {
         Assertions.checkArgument(windowIndex >= 0);
         Timeline timeline = player.playbackInfo.timeline;
         if(timeline.isEmpty() || windowIndex < timeline.getWindowCount()) {
            AnalyticsEventBus analytics = player.analyticsBus;
            // The seek-started event goes out once; later seeks send none while the flag stays
            // set.
            if(!analytics.seekStarted) {
               EventContext eventContext = analytics.currentEventContext();
               analytics.seekStarted = true;
               analytics.sendEvent(eventContext, -1, new EventMessage(20));
            }

            // Counted before the branch, so a seek ignored during an ad still posts an update that
            // hands one pending operation back.
            ++player.pendingOps;
            if(player.isPlayingAd()) {
               Assertions.logWarning("ExoPlayerImpl", "seekTo ignored because an ad is playing");
               FrameUpdate update = new FrameUpdate(player.playbackInfo);
               update.addPendingOps(1);
               ExoPlayerWrapper controller = player.internalPlayer.controller;
               controller.eventQueue.post(new TaskDispatcher(controller, 15, update));
            } else {
               PeriodState current = player.playbackInfo;
               int state = current.playbackState;
               PeriodState maskedInfo;
               // Reads as state 3, or state 4 with a non-empty timeline; either one is masked to
               // 2.
               if(state == 3 || state == 4 && !timeline.isEmpty()) {
                  maskedInfo = player.playbackInfo.withPlaybackState(2);
               } else {
                  maskedInfo = current;
               }

               int oldWindowIndex = player.getCurrentWindowIndex();
               PeriodState newInfo = player.maskPlaybackInfo(maskedInfo, timeline, player.resolvePeriodPosition(timeline, windowIndex, positionMs));
               long positionUs = MediaUtil.toMicros(positionMs);
               // Message 3 carries the timeline, window and position in microseconds; the old
               // window index goes to updatePlaybackInfo for the change report.
               player.playbackThread.handler.obtainMessage(3, new SeekRequest(timeline, windowIndex, positionUs)).sendToTarget();
               player.updatePlaybackInfo(newInfo, 0, true, 1, player.getPlaybackInfoFlags(newInfo), oldWindowIndex);
            }
         }
      }

   }

   /**
    * Replaces the whole playlist with the single item: the media source is created first, then all
    * existing entries are removed, and the new holders are inserted from index 0.
    */
   public void addMediaSources(MediaEntry item) {
      ArrayItemList items = ItemList.of(item);
      ExoPlayerWrapper player = (ExoPlayerWrapper)this;
      player.verifyApplicationThread();
      ArrayList sources = new ArrayList<>();

      for(int i = 0; i < items.size; ++i) {
         MediaEntry entry = (MediaEntry)items.get(i);
         sources.add(player.mediaSourceFactory.createMediaSource(entry));
      }

      player.verifyApplicationThread();
      player.getCurrentWindowIndexOf(player.playbackInfo);
      player.clearPendingState();
      ++player.pendingOps;
      ArrayList playlist = player.playlist;
      if(!playlist.isEmpty()) {
         player.removeMediaSourcesInternal(playlist.size());
      }

      ArrayList holders = new ArrayList<>();

      for(int i = 0; i < sources.size(); ++i) {
         MediaSourceHolder sourceHolder = new MediaSourceHolder((MediaSource)sources.get(i), player.idGenerator);
         holders.add(sourceHolder);
         playlist.add(i, new PeriodSlot(sourceHolder.holderId, sourceHolder.mediaSource));
      }

      // The shuffle order grows by the number of new holders, one here, before the snapshot uses
      // it.
      player.shuffleOrder = player.shuffleOrder.withInsertedItems(holders.size());
      TimelineSnapshot timeline = new TimelineSnapshot(playlist, player.shuffleOrder);
      boolean empty = timeline.isEmpty();
      int windowCount = timeline.windowCount;
      if(!empty && -1 >= windowCount) {
         throw new InvalidSeekException();
      }

      int firstIndex = timeline.getFirstWindowIndex(false);
      PeriodState maskedInfo = player.maskPlaybackInfo(player.playbackInfo, timeline, player.resolvePeriodPosition(timeline, firstIndex, -9223372036854775807L));
      int state = maskedInfo.playbackState;
      // Unless the state is 1 or there is no first window, the state becomes 2 when the first
      // index lies inside a non-empty timeline, and 4 otherwise.
      if(firstIndex != -1 && state != 1) {
         if(!timeline.isEmpty() && firstIndex < windowCount) {
            state = 2;
         } else {
            state = 4;
         }
      }

      PeriodState newInfo = maskedInfo.withPlaybackState(state);
      long startPositionUs = MediaUtil.toMicros(-9223372036854775807L);
      ItemOrder order = player.shuffleOrder;
      // Message 17 hands the holders, the shuffle order, the first index and the converted
      // sentinel start position to the playback thread.
      player.playbackThread.handler.obtainMessage(17, new MediaItemsUpdate(holders, order, firstIndex, startPositionUs)).sendToTarget();
      // A period change is reported only when the uid differs and the old timeline was not empty,
      // so starting from an empty timeline reports none.
      boolean periodChanged = !(player.playbackInfo.mediaPeriodId.uid.equals(newInfo.mediaPeriodId.uid) || player.playbackInfo.timeline.isEmpty());
      player.updatePlaybackInfo(newInfo, 0, periodChanged, 4, player.getPlaybackInfoFlags(newInfo), -1);
   }
}

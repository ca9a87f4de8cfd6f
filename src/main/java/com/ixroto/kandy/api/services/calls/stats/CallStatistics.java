/*
 * Turns each batch of raw call statistics into six typed category objects and keeps running
 * received-audio quality figures across batches. update makes one category object per entry
 * through StatsFactory. For received audio, it carries the previous object's counters and averages
 * onto the new one, then derives interval packet counts, a loss percentage, an R-factor with its
 * MOS, and smoothed jitter, latency and MOS. These interval and averaged figures only mean
 * something when the same instance gets successive update calls. toJson flattens the six
 * categories into one object of prefixed keys, which fromJson reads back.
 */
package com.ixroto.kandy.api.services.calls.stats;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.mobile.impl.services.call.CallStatistic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallStatistics implements StatisticsProvider
{
    /**
     * Each category starts as a new object, so toJson and getStatistics have non-null objects
     * before any update. update replaces an object only when the batch holds an entry of that
     * kind.
     */
    GeneralAudioStatistics audioGeneral = new GeneralAudioStatistics();
    GeneralVideoStatistics videoGeneral = new GeneralVideoStatistics();
    ReceiveAudioStatistics audioReceive = new ReceiveAudioStatistics();
    ReceiveVideoStatistics videoReceive = new ReceiveVideoStatistics();
    AudioSendRtpStatistics audioSend = new AudioSendRtpStatistics();
    VideoSendRtpStatistics videoSend = new VideoSendRtpStatistics();

    /**
     * The concatenated toString of every entry in the last batch.
     */
    private String rawData;
    private Object lock = new Object();
    /**
     * Holds the entries of the latest batch only; update clears it before adding.
     */
    private List<StatisticEntry> statisticsHistory = new ArrayList<StatisticEntry>();

    /**
     * Entries are handled in array order, so a later entry of the same category replaces an
     * earlier one. An empty array still clears the history and raw text. It leaves every category
     * object as it is, and still reruns the smoothing below on the current received-audio object.
     */
    public final void update(CallStatistic[] statistics)
    {
        // This first pass only sizes the StringBuilder to the total text length, so toString runs
        // twice for each entry.
        int length = 0;
        for (CallStatistic stats : statistics)
        {
            length += stats.toString().length();
        }
        KandyLog.logDebug("KandyCallStatistics", "update:  statistics length: " + length);

        StringBuilder dataString = new StringBuilder(length);
        RtpStatistics statsClass;
        statisticsHistory.clear();

        for (CallStatistic stats : statistics)
        {
            dataString.append(stats.toString());

            StatisticEntry entry = new StatisticEntry(stats.id, stats.timestamp, stats.type, stats.values);
            statisticsHistory.add(entry);
            // StatsFactory picks the category from the entry. A result that matches none of the
            // branches below ends up only in the history list.
            statsClass = StatsFactory.createStats(entry);

            if (statsClass instanceof GeneralAudioStatistics)
            {
                audioGeneral = (GeneralAudioStatistics) statsClass;
            }
            else if (statsClass instanceof GeneralVideoCategory)
            {
                videoGeneral = (GeneralVideoStatistics) statsClass;
            }
            else if (statsClass instanceof ReceiveAudioStatistics)
            {
                // The previous received-audio totals and running figures are read before
                // audioReceive is pointed at the new object; otherwise they would be lost.
                int receivedPacketsInterval = 0;
                int receivedPacketsLostInterval = 0;
                int weightedAverageJitter = 0;
                int maximumJitter = 0;
                int weightedAverageLatency = 0;
                int maximumLatency = 0;
                float averageCallMOS = 0;

                if(audioReceive != null)
                {
                    receivedPacketsInterval = audioReceive.receivedPackets;
                    receivedPacketsLostInterval = audioReceive.receivedPacketsLost;
                    weightedAverageJitter = audioReceive.weightedAverageJitter;
                    maximumJitter = audioReceive.maximumJitter;
                    weightedAverageLatency = audioReceive.weightedAverageLatency;
                    maximumLatency = audioReceive.maximumLatency;
                    averageCallMOS = audioReceive.averageCallMos;
                }

                audioReceive = (ReceiveAudioStatistics) statsClass;
                // Packet counters are cumulative, so an interval is a difference: 1500 received
                // now after 1000 before gives 500. On the first batch, the previous values come
                // from the initial object.
                audioReceive.intervalReceivedPackets = audioReceive.receivedPackets - receivedPacketsInterval;
                audioReceive.intervalReceivedPacketsLost = audioReceive.receivedPacketsLost - receivedPacketsLostInterval;
                // The averages and maxima are copied onto the new object, so the smoothing below
                // continues from the last batch instead of restarting.
                audioReceive.weightedAverageJitter = weightedAverageJitter;
                audioReceive.maximumJitter = maximumJitter;
                audioReceive.weightedAverageLatency = weightedAverageLatency;
                audioReceive.maximumLatency = maximumLatency;
                audioReceive.averageCallMos = averageCallMOS;
            }
            else if (statsClass instanceof ReceiveVideoStatistics)
            {
                videoReceive = (ReceiveVideoStatistics) statsClass;
            }
            else if (statsClass instanceof AudioSendRtpStatistics)
            {
                audioSend = (AudioSendRtpStatistics) statsClass;
            }
            else if (statsClass instanceof VideoSendRtpStatistics)
            {
                videoSend = (VideoSendRtpStatistics) statsClass;
            }
        }

        rawData = dataString.toString();
        KandyLog.logVerbose("KandyCallStatistics", "update: new Raw Data: [ " + rawData + "]");

        // MOS is recomputed only when packets arrived in this interval; otherwise mos keeps what
        // the current object already holds.
        if (audioReceive.intervalReceivedPackets > 0)
        {
            if ( (audioReceive.intervalReceivedPackets == 0) && (audioReceive.intervalReceivedPacketsLost == 0) )
            {
                KandyLog.logDebug("KandyCallStatistics", "updateMOS:  no packeges received or lost no reason to calculate");
            }
            else if (audioReceive.intervalReceivedPackets != 0)
            {
                // callMos is used here to hold the loss percentage that computeRFactor reads: 5
                // lost against 500 received gives 1.0.
                audioReceive.callMos = (float) ( ((float)audioReceive.intervalReceivedPacketsLost / (float)audioReceive.intervalReceivedPackets) * 100.0 );

                //1. Compute R-factor
                float rfactor = computeRFactor();

                //2. Convert R-factor to MOS

                double RFactor = rfactor;
                // The cubic maps R to MOS. For R = 90 it gives 1 + 3.15 + 0.000007 * 90 * 30 * 10
                // = 4.339, and for R = 0 it gives 1.
                float mos = (float) (1 +  0.035 * RFactor+ 0.000007 * RFactor * (rfactor - 60) * (100-rfactor));

                //Check that MOS > 5
                if(mos > 5)
                {
                    KandyLog.logDebug("KandyCallStatistics","calcMOS: Problematic MOS, changing it to 1." +
                            " OriginalMOS - " + mos +
                            ", RValue - " + rfactor +
                            ", packetLossPercentage - " + String.format("%3f", audioReceive.callMos) +
                            ", avarageLatency - " + audioReceive.currentDelayMs +
                            ", jitter - " + audioReceive.jitterBufferMs);
                    mos = 1;
                }

                audioReceive.mos = mos;
            }
            else
            {
                KandyLog.logDebug("KandyCallStatistics", "updateMOS:  no packeges received no reason to calculate");
            }
        }

        // Jitter and latency come from the current object and feed the smoothing even when no
        // packets arrived in the interval.
        int jitter = audioReceive.jitterBufferMs;
        int latency = audioReceive.currentDelayMs;

        // A zero average counts as no history and is seeded with the current value. Otherwise the
        // average moves 10% toward it, truncated: average 50 and jitter 100 give (int)(45 + 10) =
        // 55. Latency below follows the same rule.
        if (audioReceive.weightedAverageJitter == 0)
        {
            audioReceive.weightedAverageJitter = jitter;
        }
        else
        {
            audioReceive.weightedAverageJitter = (int) ((audioReceive.weightedAverageJitter * 0.9) + (jitter * 0.1) );
        }

        //if jitter is bigger than max jitter change it
        if (jitter > audioReceive.maximumJitter)
        {
            audioReceive.maximumJitter = jitter;
        }

        if (audioReceive.weightedAverageLatency == 0)
        {
            audioReceive.weightedAverageLatency = latency;
        }
        else
        {
            audioReceive.weightedAverageLatency = (int)( (audioReceive.weightedAverageLatency * 0.9) + (latency * 0.1) );
        }

        //if latency is bigger than max latency change it
        if (latency > audioReceive.maximumLatency)
        {
            audioReceive.maximumLatency = latency;
        }

        // A negative MOS leaves the average untouched. A zero average is seeded with the MOS;
        // otherwise the 90/10 weighting applies, so average 4.0 and MOS 3.0 give 3.9.
        if (audioReceive.mos < 0)
        {
            KandyLog.logDebug("KandyCallStatistics", "updateAverages:  MOS is < 0, so average MOS wouldn't be updated");
        }
        else if (audioReceive.averageCallMos == 0)
        {
            audioReceive.averageCallMos = audioReceive.mos;
        }
        else
        {
            //add the new MOS to the average call MOS
            audioReceive.averageCallMos = (float)((audioReceive.averageCallMos * 0.9) + (audioReceive.mos * 0.1));
        }
    }

    /**
     * Derives R from the summed jitter-buffer and current delay, and from the loss percentage held
     * in callMos. Below 300 ms, each 40 ms costs a point. From 300 ms, 150 is removed first and
     * each 20 ms costs a point, so 400 ms gives 93.2 - 12.5 = 80.7. Each loss percent then takes
     * 2.5 more, so 2% leaves 75.7, and the result is never below 0.
     */
    private float computeRFactor()
    {
        synchronized (lock)
        {
            float RFactor;
            float packetLossPercentage = audioReceive.callMos;
            float voipDelay = (long) audioReceive.jitterBufferMs + audioReceive.currentDelayMs;

            float fixedDelay = 40f;

            if (voipDelay < 300)
            {
                fixedDelay = 40f;
            }
            else if (voipDelay >= 300)
            {
                voipDelay = voipDelay - 150;
                fixedDelay = 20f;
            }

            // 1. Use the E-Model algorithm to calculate R-Factor based on listening delays
            RFactor = (float) (93.2 - (voipDelay / fixedDelay));

            // When the delay alone pushes R below 0, the method returns 0 without applying the
            // loss penalty.
            if (RFactor < 0)
                return 0;

            // 2. Use the E-Model (2nd version) Algorithm to degrade R-Factor based on Packet Loss

            float lossFractionPercent = packetLossPercentage;
            RFactor = (float) (RFactor - lossFractionPercent * 2.5);

            if (RFactor < 0.0)
                RFactor = 0;

            return RFactor;
        }
    }

    /**
     * Builds a new instance from a single batch, so no earlier batch feeds its interval counts or
     * running averages.
     */
    public static CallStatistics fromStatistics(CallStatistic[] stats)
    {
        CallStatistics statsClass = new CallStatistics();
        statsClass.update(stats);

        return statsClass;
    }

    /**
     * Reads exactly the first six arguments, so callers must pass at least six. Keys are copied in
     * argument order, and a key found in more than one object ends up with the later object's
     * value.
     */
    private static JSONObject combineJsonObjects(JSONObject... jsonObjects)
    {
        JSONObject combinedJSONObject = new JSONObject();

        for (int i = 0; i < 6; i++)
        {
            JSONObject jsonObject = jsonObjects[i];
            Iterator<?> iterator =  jsonObject.keys();

            while(iterator.hasNext())
            {
                String key = (String) iterator.next();
                Object value = null;
                try
                {
                    value = jsonObject.get(key);
                    combinedJSONObject.putOpt(key, value);
                }
                catch (JSONException e)
                {
                    KandyLog.logError("KandyCallStatistics", "combineJsonObjects:  " + e.getLocalizedMessage());
                }
            }
        }

        return combinedJSONObject;
    }

    /**
     * Exposes only the received-audio category, the one that carries the computed MOS and
     * averages.
     */
    @Override
    public final ReceiveAudioCategory getStatistics() {
        return audioReceive;
    }

    /**
     * Reads the flat object toJson writes: each category takes its own prefixed keys from it, and
     * an absent key reads as 0 or an empty string. Null category objects are recreated before
     * loading.
     */
    @Override
    public final void fromJson(JSONObject json)
    {
        if (audioSend == null) audioSend = new AudioSendRtpStatistics();
        audioSend.fromJson(json);

        if (audioReceive == null) audioReceive = new ReceiveAudioStatistics();
        audioReceive.fromJson(json);

        if (audioGeneral == null) audioGeneral = new GeneralAudioStatistics();
        audioGeneral.fromJson(json);

        if (videoSend == null) videoSend = new VideoSendRtpStatistics();
        videoSend.fromJson(json);

        if (videoReceive == null) videoReceive = new ReceiveVideoStatistics();
        videoReceive.fromJson(json);

        if (videoGeneral == null) videoGeneral = new GeneralVideoStatistics();
        videoGeneral.fromJson(json);
    }

    @Override
    public final JSONObject toJson()
    {
        // Six category objects are passed, matching the count that combineJsonObjects reads.
        return combineJsonObjects(audioSend.toJson(), audioReceive.toJson(), audioGeneral.toJson(),
                                  videoSend.toJson(),  videoReceive.toJson(), videoGeneral.toJson());
    }
}

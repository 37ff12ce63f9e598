/*
 * Builds one sport record from several acknowledged replies. Each reply is read past its first two
 * bytes and dispatched on a type byte. Type 1 creates the TGSportRecord if needed and sets its
 * start date and average pace. Type 2 adds sport type, steps, duration, calories and distance, and
 * type 3 adds heart-rate zones, stride and speed figures. Any other type appends one-byte
 * heart-rate samples. Types other than 1 write into the record that type 1 created, so a type 1
 * reply has to come first. getResult returns whatever has been gathered so far.
 */
package app.device.command;

import android.os.Build;

import com.talbeto.sdk.bean.TGSportRecord;
import com.talbeto.sdk.bean.TGSportRecord.HeartRateItem;

import app.protocol.frame.DataFrame.AckFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class GetSportRecordCommand extends AckFrame {
    public TGSportRecord sportRecord;
    /**
     * Samples gathered from replies whose type is not 1, 2 or 3; null until the first such reply.
     */
    public List<HeartRateItem> heartRates;

    public GetSportRecordCommand(byte major, byte minor, int timeoutMillis) {
        super(major, minor, timeoutMillis);
    }

    @Override
    public boolean isEnd(byte[] payload) {
        return payload[2] == 0;
    }

    @Override
    public void handleReply(byte[] reply) {
        // The wrapped view starts at reply[2], so the first get below reads the type byte.
        ByteBuffer bb = ByteBuffer.wrap(reply, 2, reply.length - 2);
        int sportRecordType;
        bb.order(ByteOrder.LITTLE_ENDIAN);
        sportRecordType = bb.get() & 0xFF;
        if (sportRecordType == 0x01) {
            if (sportRecord == null) {
                sportRecord = new TGSportRecord();
            }
            short records = bb.get();
            // The year byte is an unsigned offset from 2000: 0x18 gives 2024.
            int year = 2000 + (bb.get() & 0xFF);
            byte month = bb.get();
            byte dayOfMonth = bb.get();
            Date date;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Calendar months are zero-based, hence month - 1. The older branch's Date
                // constructor counts years from 1900, so 2024 is passed as 124.
                date = new Calendar.Builder().setDate(year, month - 1, dayOfMonth).build().getTime();
            } else {
                //noinspection deprecation
                date = new Date(year - 1900, month - 1, dayOfMonth);
            }
            // The time of day is applied below through the Date setters, which serve both
            // date-building branches.
            byte hour = bb.get();
            byte minute = bb.get();
            byte second = bb.get();

            //noinspection deprecation
            date.setHours(hour);
            //noinspection deprecation
            date.setMinutes(minute);
            //noinspection deprecation
            date.setSeconds(second);
            sportRecord.setDate(date);
            byte trips = bb.get();
            int avgPace = bb.getShort() & 0xFFFF;
            sportRecord.setAvgPaceSecs(avgPace);
            int poolSize = bb.getShort() & 0xFFFF;
            short stroke = bb.getShort();
        } else if (sportRecordType == 0x02) {
            short lenCount = bb.get();
            sportRecord.setType(bb.get());
            int steps = bb.getInt();
            sportRecord.setStep(steps);
            int time = bb.getShort() & 0xFFFF;
            sportRecord.setDuration(time);
            int caloriz = bb.getShort() & 0xFFFF;
            sportRecord.setCalories(caloriz);
            int distance = bb.getInt();
            sportRecord.setDistance(distance);
        } else if (sportRecordType == 0x03) {
            short subType = bb.get();
            sportRecord.setAvgHr(bb.get() & 0xFF);
            sportRecord.setMaxHr(bb.get() & 0xFF);
            sportRecord.setWarmUp(bb.get() & 0xFF);
            sportRecord.setFatBurning(bb.get() & 0xFF);
            sportRecord.setAerobicExercise(bb.get() & 0xFF);
            sportRecord.setAnaerobicExercise(bb.get() & 0xFF);
            sportRecord.setExtremeExercise(bb.get() & 0xFF);
            int stepFreq = (bb.getShort() & 0xFFFF);
            sportRecord.setAvgStrideFrequency(stepFreq);
            int stepLen = (bb.get() & 0xFF);
            sportRecord.setAvgStrideLength(stepLen);
            // The three speeds are read as unsigned two-byte values and stored times 10, e.g. 250
            // becomes 2500.
            int avgSp = (bb.getShort() & 0xFFFF) * 10;
            sportRecord.setAvgSpeed(avgSp);
            int maxSp = (bb.getShort() & 0xFFFF) * 10;
            sportRecord.setMaxSpeed(maxSp);
            int minSp = (bb.getShort() & 0xFFFF) * 10;
            sportRecord.setMinSpeed(minSp);
        } else {
            // The list is created on the first sample reply and handed to the record; later sample
            // replies append to this same list object.
            if (heartRates == null) {
                heartRates = new ArrayList<HeartRateItem>();
                sportRecord.setHearts(heartRates);
            }
            // The count is a signed byte, so a value above 127 reads as negative and adds no
            // samples.
            byte size = bb.get();
            for (int i = 0; i < size; ++i) {
                HeartRateItem heartRateItem = new HeartRateItem();
                heartRateItem.setHeartrate(bb.get() & 0xFF);
                heartRates.add(heartRateItem);
            }
        }
    }

    @Override
    public Object getResult() {
        return sportRecord;
    }

    @Override
    public byte[] encodeChunk(int eventCounter, byte major, byte minor) {
        // Every chunk ends in 1, where EmptyReplyCommand sends 0; eventCounter is not used.
        return new byte[]{major, minor, 0x01};
    }
}

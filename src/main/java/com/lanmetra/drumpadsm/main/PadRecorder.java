package com.lanmetra.drumpadsm.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

//-------------------------------------------------------------------
// The PadRecorder class records and adds pad events to the pcm file
//-------------------------------------------------------------------
public class PadRecorder {

    //flags
    boolean recordingEnabled = false;
    /**
     * Set by startRecording and cleared by stopRecording; read through isStarted.
     */
    private boolean started;                           //is recording on ?

    //data and resources
    float gain = 40863f;
    private Context context;                                          //activity context
    /**
     * One entry per pad press, in press order. recordPadOff later fills in the end time of the
     * newest entry with the same sound name.
     */
    ArrayList<PadEvent> events = null;                         //list of pad on and off events (pressed and released)
    private long startTime;                                           //recording start time
    private long stopTime;                                            //recording stop time
    SharedPreferences prefs;
    private int trackNumber;

    //audio format variables
    private final int bytesPerSample = 2;                             //bytes per sample
    /**
     * Read by msToBytes. saveWavFile resets it to 44100.
     */
    private int sampleRate = 44100;                                   //sample rate
    private final int numChannels = 1;                                //number of channels
    /**
     * Running mix of all loaded events. It is null until the first loadSample and reset to null by
     * saveWavFile.
     */
    short[] samples;

    public PadRecorder(Context context) {
        this.context = context;                                      //get activity context
        started = false;

        //init sounds arraylist
        events = new ArrayList<>();

        //get shared preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    private int msToBytes(long ms) {
        // 16-bit mono byte count. For example, 500 ms gives round(0.5 * 44100) = 22050 samples * 2
        // = 44100 bytes. The int cast overflows beyond about 24000 seconds.
        return (int) (Math.round(ms / 1000.0 * sampleRate) * bytesPerSample * numChannels);   //convert ms to byte size
    }

    //write wav file header
    private void writeWavHeader(FileOutputStream outputStream, long totalAudioLen, long totalDataLen, long sampleRate, int channels, long byteRate) throws IOException {
        // A 44-byte little-endian RIFF/WAVE header: totalDataLen goes into bytes 4-7 and the raw
        // data length, totalAudioLen, into bytes 40-43.
        byte[] header = new byte[44];                               //wav header is an array of 44 bytes
        header[0] = 'R';                                            //1
        header[1] = 'I';                                            //2
        header[2] = 'F';                                            //3
        header[3] = 'F';                                            //4
        header[4] = (byte) (totalDataLen & 0xff);                     //5
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);              //6
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);             //7
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);             //8
        header[8] = 'W';                                            //9
        header[9] = 'A';                                            //10
        header[10] = 'V';                                           //11
        header[11] = 'E';                                           //12
        header[12] = 'f';                                           //13
        header[13] = 'm';                                           //14
        header[14] = 't';                                           //15
        header[15] = ' ';                                           //16
        // An fmt chunk length of 16 and a format tag of 1 mark plain PCM.
        header[16] = 16;                                            //17
        header[17] = 0;                                             //18
        header[18] = 0;                                             //19
        header[19] = 0;                                             //20
        header[20] = 1;                                             //21
        header[21] = 0;                                             //22
        header[22] = (byte) channels;                               //23
        header[23] = 0;                                             //24
        header[24] = (byte) (sampleRate & 0xff);                    //25
        header[25] = (byte) ((sampleRate >> 8) & 0xff);             //26
        header[26] = (byte) ((sampleRate >> 16) & 0xff);            //27
        header[27] = (byte) ((sampleRate >> 24) & 0xff);            //28
        header[28] = (byte) (byteRate & 0xff);                      //29
        header[29] = (byte) ((byteRate >> 8) & 0xff);               //30
        header[30] = (byte) ((byteRate >> 16) & 0xff);              //31
        header[31] = (byte) ((byteRate >> 24) & 0xff);              //32
        // Block align 4 and 16 bits per sample are fixed and match only the 2-channel, 16-bit
        // byteRate that saveWavFile passes.
        header[32] = 4;                                             //33
        header[33] = 0;                                             //34
        header[34] = 16;                                            //35
        header[35] = 0;                                             //36
        header[36] = 'd';                                           //37
        header[37] = 'a';                                           //38
        header[38] = 't';                                           //39
        header[39] = 'a';                                           //40
        header[40] = (byte) (totalAudioLen & 0xff);                         //41
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);                  //42
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);                 //43
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);                 //44
        outputStream.write(header, 0, 44);                          //write header
    }

    public void startRecording() {                     //store start time and flag recording as started

        //set current time as starting time
        startTime = System.currentTimeMillis();
        started = true;
    }

    //capture pad pressed event
    public void recordPadOn(Pad pad, long startTime) {
        // Updates the pad's own event, then stores a copy. The end time copied is normally 0,
        // because recordPadOff resets it after a match.
        pad.event.setStartTime(startTime);
        pad.event.setSampleName(pad.soundName);
        pad.event.setPitch(pad.pitch);

        //add an event to the events array list
        events.add(new PadEvent(pad.event.getSampleName(), startTime, pad.event.getEndTime(), pad.event.getPitch()));
    }

    //save pcm to wav and add header; false when the wav could not be written
    public boolean saveWavFile(String recordName, boolean override) {

        //set input file
        File inputFile = new File(Environment.getExternalStorageDirectory() + "/Trap Drum Pads Guru/temp.pcm");

        //check if file name should be overriden
        String outputFileName;

        //if recordName should be overriden
        if (override) {
            // With override set, recordName is used verbatim as the file name, without the prefix or
            // track number.
            outputFileName = recordName;
        } else {
            // trackNumber holds the value saved by the last stopRecording.
            outputFileName = "TRAP DRUM PADS GURU - " + recordName + " " + trackNumber;
        }

        //set wav file name
        File outputFile = new File(Environment.getExternalStorageDirectory() + "/Trap Drum Pads Guru/" + outputFileName + ".wav");

        //set total file size
        long totalAudioLen = 0;
        // Placeholders only; both are recomputed from the temp file size below.
        long totalDataLen = totalAudioLen + 36;
        sampleRate = 44100;
        long longSampleRate = sampleRate;
        int channels = 2;
        // 16 bits * 44100 * 2 channels / 8 = 176400 bytes per second.
        long byteRate = 16 * sampleRate * channels / 8;
        byte[] data = new byte[16000];
        boolean saved = false;

        //save recording
        try {
            FileInputStream in = new FileInputStream(inputFile);
            FileOutputStream out = new FileOutputStream(outputFile);
            // The data size comes from the temp file written by saveTempPcm.
            totalAudioLen = in.getChannel().size();
            totalDataLen = totalAudioLen + 36;

            //write wav header
            writeWavHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);
            int read;
            while ((read = in.read(data)) != -1) {
                out.write(data, 0, read);
            }
            in.close();
            out.close();
            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //clear pad events; they stay after a failed copy, so the recording can be saved again
        if (saved) {
            events.clear();
        }
        // The next recording, or the next try, starts a fresh mix.
        samples = null;
        // The temp file is deleted even when the copy above failed.
        inputFile.delete();
        return saved;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public boolean saveTempPcm(FileOutputStream out) {

        //load samples
        boolean inserted = false;
        for (int i = 0; i < events.size(); i++) {
            try {
                // A failed load is logged and that event is left out of the mix; the remaining
                // events are still mixed.
                loadSample(events.get(i).getSampleName(), events.get(i).getStartTime(), events.get(i).getEndTime(), events.get(i).getPitch());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //take the mixed samples; there are none when no sample could be loaded
        short[] output = samples;
        if (output == null) {
            return false;
        }

        //data ready, write to a new pcm file
        File file = new File(Environment.getExternalStorageDirectory() + "/Trap Drum Pads Guru/temp.pcm");
        try {
            // Opening the stream creates or truncates temp.pcm; the stream itself is not kept.
            new FileOutputStream(file).close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //write data to the temp pcm
        ByteBuffer byteBuf = ByteBuffer.allocate(output.length * bytesPerSample);
        // The order must be set before asShortBuffer, because the view takes the byte order at
        // creation. The put goes through the view, so byteBuf stays at position 0 and the write
        // sends every byte.
        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
        byteBuf.asShortBuffer().put(output);

        //write pcm
        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(file);
            FileChannel outChannel = outStream.getChannel();
            outChannel.write(byteBuf);
            outChannel.close();
            inserted = true;
        } catch (Exception e) {
            inserted = false;
        }

        return inserted;
    }

    /**
     * The event pitch from saveTempPcm acts as a read-step factor: 2.0 halves the length and 0.5
     * doubles it. Live recordings load from a file path, and other sounds load from assets.
     */
    public short[] loadSample(String fileName, long startTime, long endTime, float pitch) throws IOException {

        //set input file according to either live recording or normal playback
        InputStream inputStream;
        if (recordingEnabled) {
            File inputFile = new File(fileName);
            inputStream = new FileInputStream(inputFile);
        } else {
            inputStream = context.getApplicationContext().getAssets().open(fileName);
        }

        //set other vars
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] rawBuffer = new byte[8192];

        //return buffer
        short[] returnBuffer = null;

        try {
            // The skip is applied to the raw stream before the buffered stream has read anything,
            // so exactly the 44-byte header is dropped.
            inputStream.skip(44);

            int read;

            while ((read = bufferedInputStream.read(rawBuffer)) != -1) {
                outputStream.write(rawBuffer, 0, read);
            }

            //copy byte array to short buffer size
            int inputSize;

            //if an end time has been detected
            if (endTime != 0) {

                //adjust size (bytes to shorts, times 2)
                inputSize = Math.round(msToBytes(endTime - startTime) * pitch);
            }

            //else size is whole buffer
            else {

                //set size as absolute byte size
                inputSize = outputStream.size() / bytesPerSample;
            }

            //resample the audio buffer
            ByteBuffer inputBuffer = ByteBuffer.wrap(outputStream.toByteArray(), 0, Math.min(inputSize * bytesPerSample, outputStream.size()));   //raw inputBuffer to convert to shorts
            inputBuffer.order(ByteOrder.LITTLE_ENDIAN);                                 //byte order: little endian
            ShortBuffer shortBuffer = inputBuffer.asShortBuffer();                      //convert byte inputBuffer to short
            int arraySize = shortBuffer.capacity();                                     //array size (in short) (used for inputBuffer)
            // The count is kept even because the resample loop copies samples in pairs (i, i + 1).
            if (arraySize % 2 == 1) {
                arraySize -= 1;
            }
            short[] inputBuffer2 = new short[arraySize];                                //new array to write shorts to
            shortBuffer.get(inputBuffer2, 0, arraySize);
            // For example, 10000 input samples give 5000 at 2.0 and 20000 at 0.5.
            short[] outputBuffer = new short[Math.round(inputBuffer2.length / pitch)];

            //down or up sample the buffer
            for (int i = 0; i < outputBuffer.length - 2; i = i + 2) {
                // The clamp keeps roundedIndex + 1 in range, and rounding up to even keeps pairs
                // aligned. For example, i = 4 at 1.3 gives round(5.2) = 5, then 6. The last two
                // output entries stay 0.
                int roundedIndex = Math.min(inputBuffer2.length - 2, Math.round(i * pitch));
                if (roundedIndex % 2 == 1) {
                    roundedIndex += 1;
                }
                outputBuffer[i] = inputBuffer2[roundedIndex];
                outputBuffer[i + 1] = inputBuffer2[roundedIndex + 1];
            }

            //fade out the last percent of the buffer
            int fadeStart = outputBuffer.length / 100 * 99;
            for (int i = fadeStart; i < outputBuffer.length; i++) {
                // Starts at length / 100 * 99 with integer division, so a length of 150 fades from
                // index 99. The factor falls linearly from 1 at fadeStart towards 0 at the end.
                outputBuffer[i] = (short) Math.round(outputBuffer[i] * ((double) (outputBuffer.length - i) / (outputBuffer.length - fadeStart)));
            }

            //mix sample and output
            if (samples == null) {

                // Offset from the recording start in msToBytes units. For example, a press 1000 ms
                // after the start gives 88200. Presses before the start give a negative offset.
                int sampleOffset = msToBytes(startTime - this.startTime);

                //use the input buffer length if no endTime is detected
                if (endTime != 0) {

                    //adjust size (bytes to shorts, times 2)
                    inputSize = msToBytes(endTime - startTime);

                    //wipe end of the buffer
                    for (int i = inputSize; i < outputBuffer.length; i++) {
                        // Anything past the held duration, without the pitch factor, is silenced.
                        outputBuffer[i] = 0;
                    }
                }

                //copy output buffer to samples
                samples = outputBuffer;

                //set temporary output
                short[] outTemp = new short[samples.length + sampleOffset];

                //scale buffer by mixing factor
                for (int i = 0; i < samples.length; i++) {
                    // The same 0.42 factor that mixInto applies to later events, so every event
                    // gets equal headroom.
                    samples[i] = (short) Math.round(outputBuffer[i] * 0.42);
                }

                //wipe beginning of temporary output up to sampleOffset
                for (int i = 0; i < sampleOffset; i++) {
                    outTemp[i] = 0;
                }

                //copy samples to temp, starting at sampleOffset
                int k = 0;
                for (int i = sampleOffset; i < outTemp.length; i++) {
                    outTemp[i] = samples[k];
                    k++;
                }

                //clear samples, then set from temp
                samples = null;
                samples = outTemp;
            } else {

                //set sample offset
                int sampleOffset = msToBytes(startTime - this.startTime);

                //use the output buffer length if no endTime is detected
                if (endTime != 0) {

                    //adjust size (bytes to shorts, times 2)
                    inputSize = msToBytes(endTime - startTime);

                    //wipe end of the buffer
                    for (int i = inputSize; i < outputBuffer.length; i++) {
                        outputBuffer[i] = 0;
                    }
                }

                //set temporary output
                short[] output = new short[outputBuffer.length + sampleOffset];

                //wipe beginning of output up to sampleOffset
                for (int i = 0; i < sampleOffset; i++) {
                    output[i] = 0;
                }

                //copy buffer to output, starting at sampleOffset
                int inIndex = 0;
                for (int i = sampleOffset; i < output.length; i++) {
                    output[i] = outputBuffer[inIndex];
                    inIndex += 1;
                }

                //mix samples and output
                samples = mixInto(samples, output, sampleOffset, outputBuffer.length);

            }

            // Returns the whole running mix, not just this sample. It is null only if reading
            // threw an IOException.
            returnBuffer = samples;
        } catch (IOException ignored) {
        } finally {
            bufferedInputStream.close();
        }

        return returnBuffer;
    }


    //mix two buffers and return mixed buffer
    public short[] mixInto(short[] sample, short[] output, int inputOffset, int inputSize) {

        //set array with maximum possible size
        int mixedLen = Math.max(sample.length, output.length);
        short[] mixed = new short[mixedLen];

        //-----------------------------------------------------------------
        //pad the sample buffer with zeros if the output is longer
        //-----------------------------------------------------------------

        if (sample.length > output.length) {

            for (int i = inputOffset; i < inputOffset + inputSize; i++) {
                // Sums outside the short range are not clamped; the cast keeps the low 16 bits.
                sample[i] = (short) Math.round(sample[i] + (output[i] * 0.42));
            }

            return sample;
        } else {
            short[] outTemp = new short[mixed.length - sample.length];

            //zero out temp
            for (int i = 0; i < outTemp.length; i++) {
                outTemp[i] = 0;
            }

            //copy sample to mixed
            System.arraycopy(sample, 0, mixed, 0, sample.length);

            //append the zero padding
            System.arraycopy(outTemp, 0, mixed, sample.length, outTemp.length);

            //mix
            for (int i = inputOffset; i < inputOffset + inputSize - 1; i++) {
                mixed[i] = (short) Math.round(mixed[i] + (output[i] * 0.42));
            }
        }

        return mixed;
    }

    //stop recording
    public void stopRecording() {
        // stopTime is stored but not read in this class.
        stopTime = System.currentTimeMillis();
        started = false;

        //manage track number
        trackNumber = prefs.getInt("trackNumber", 0);
        trackNumber += 1;
        // Persisted so the next saved file gets a new track number; apply writes asynchronously.
        prefs.edit().putInt("trackNumber", trackNumber).apply();
    }

    //capture pad released event
    public void recordPadOff(Pad pad, long endTime) {

        //set event end time
        pad.event.setEndTime(endTime);

        //set end time in the event list in the linked pad event through reverse scan
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getSampleName().equals(pad.soundName)) {
                events.get(i).setEndTime(endTime);
                pad.event.setEndTime(0);                          //reset pad end time
                break;
            }
        }
    }

    //getters and setters
    public boolean isStarted() {
        return started;
    }
}

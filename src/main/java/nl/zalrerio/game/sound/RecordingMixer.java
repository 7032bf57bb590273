/*
 * Wraps a Mixer and forwards every call to it, except that getLine wraps each SourceDataLine in a
 * RecordingLine tied to one shared AudioOutputMixer. That recorder is made by open(), so open must
 * come before getLine and setRecordingOutputStream. setRecordingOutputStream then decides where
 * the audio played through those lines is recorded.
 */
package nl.zalrerio.game.sound;

import java.io.OutputStream;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class RecordingMixer implements Mixer {
	
	private Mixer mixer;
	private AudioOutputMixer out;
	
	public RecordingMixer(Mixer mixer) {
		this.mixer = mixer;
	}

	@Override
	public void open() throws LineUnavailableException {
		// The recorder is made before the wrapped mixer opens, so it exists even if that open
		// throws.
		out = new AudioOutputMixer();
		mixer.open();
	}
	
	@Override
	public void close() {
		mixer.close();		
	}
	
	@Override
    public void addLineListener(LineListener listener) {
		mixer.addLineListener(listener);
    }
	
	@Override
    public void removeLineListener(LineListener listener) {
		mixer.removeLineListener(listener);
    }
	
	@Override
    public void synchronize(Line[] list, boolean maintainSync) {
		mixer.synchronize(list, maintainSync);
    }
	
	@Override
    public void unsynchronize(Line[] list) {
		mixer.unsynchronize(list);
    }
	
	@Override
    public boolean isOpen() {
	    return mixer.isOpen();
    }
	
	@Override
    public boolean isControlSupported(Control.Type control) {
	    return mixer.isControlSupported(control);
    }
	
	@Override
    public boolean isLineSupported(Line.Info info) {
	    return mixer.isLineSupported(info);
    }
	
	@Override
    public boolean isSynchronizationSupported(Line[] lines,
            boolean maintainSync)
    {
	    return mixer.isSynchronizationSupported(lines, maintainSync);
    }
	
	@Override
	public Control getControl(Control.Type control) {
	    return mixer.getControl(control);
	}
    
	@Override
    public Control[] getControls() {
	    return mixer.getControls();
    }
	
	@Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
		Line line = mixer.getLine(info);
		
		// Only source data lines, which the program writes audio into, are wrapped; other line
		// types come back unchanged.
		if (line instanceof SourceDataLine) {
			// Each wrapper gets the recorder current at this call, so all lines taken after one
			// open write into the same recorder under their own channel ids.
			line = new RecordingLine((SourceDataLine)line, out);
		}
		
	    return line;
    }
	
	@Override
    public int getMaxLines(Line.Info info) {
	    return mixer.getMaxLines(info);
    }
	
	@Override
    public Line[] getSourceLines() {
	    // These are the wrapped mixer's own lines, not the RecordingLine wrappers that getLine
	    // returned.
	    return mixer.getSourceLines();
    }
	
	@Override
    public Line[] getTargetLines() {
	    return mixer.getTargetLines();
    }
	
	@Override
    public Mixer.Info getMixerInfo() {
	    return mixer.getMixerInfo();
    }
	
	@Override
    public Line.Info getLineInfo() {
	    return mixer.getLineInfo();
    }
	
	@Override
    public Line.Info[] getSourceLineInfo() {
	    return mixer.getSourceLineInfo();
    }
	
	@Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
	    return mixer.getSourceLineInfo(info);
    }
	
	@Override
    public Line.Info[] getTargetLineInfo() {
	    return mixer.getTargetLineInfo();
    }
	
	@Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
	    return mixer.getTargetLineInfo(info);
    }
	
	public void setRecordingOutputStream(OutputStream out) {
		// Passes the stream to the shared recorder that every RecordingLine from getLine writes
		// through.
		this.out.setOutputStream(out);
	}
	
}

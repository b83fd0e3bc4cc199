/*
 * Base worker offering subclasses an InputStream wrapper that turns bytes read into the worker's 0
 * to 100 progress and stops reading with a CancellationException once the worker is cancelled.
 */
package com.calravia.gui.swingworker;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import javax.swing.SwingWorker;

public abstract class InputStreamWorker<T, V> extends SwingWorker<T, V>
{
	protected class ProgressInputStream extends InputStream
	{
		private InputStream in;
		
		private long pos, length;
		
		public ProgressInputStream(InputStream in, long length)
		{
			this.in = in;
			this.pos = 0;
			this.length = length;
		}
		
		private void updateProgress(long increment)
		{
			pos += increment;
			// length must be positive; e.g. 250 of 1000 bytes gives 25, and the cap holds progress
			// at 100 if more bytes arrive than the stated length.
			int progress = (int)(pos * 100 / length);
			progress = Math.min(progress, 100);
			setProgress(progress);
		}
		
		@Override
		public int read() throws IOException
		{
			// Checked before each read, so cancelling the worker ends the transfer at the next
			// read call.
			if (InputStreamWorker.this.isCancelled())
				throw new CancellationException();

			int b = in.read();
			if (b >= 0)
				updateProgress(1);
			return b;
		}

		@Override
		public int read(byte[] b) throws IOException
		{
			return this.read(b, 0, b.length);
		}
		
		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			if (InputStreamWorker.this.isCancelled())
				throw new CancellationException();
			
			int n = in.read(b, off, len);
			if (n > 0)
				updateProgress(n);
			return n;
		}

		@Override
		public long skip(long n) throws IOException
		{
			n = in.skip(n);
			if (n > 0)
				updateProgress(n);
			return n;
		}
		
		@Override
		public int available() throws IOException
		{
			return in.available();
		}

		@Override
		public void close() throws IOException
		{
			in.close();
		}
	}
}

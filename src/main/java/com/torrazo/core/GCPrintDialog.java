/*
 * Activity that prints a PDF uri through Android's PrintManager. onCreate reads the uri and job
 * name and starts the print job with a DocumentAdapter. The adapter reports an unknown page count
 * and streams the file's bytes unchanged into the print service's descriptor. The activity
 * finishes when the adapter's onFinish is called, or on a later onResume that finds the job
 * already queued or ended.
 */
package com.torrazo.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import com.torrazo.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints a PDF document through the device's print service. The intent's data is the document's
 * uri, its extra "title" the name of the print job. The activity opens the system print dialog
 * and closes once the print job has been handed over (or the user cancelled).
 */
public class GCPrintDialog extends Activity {

	public static final String EXTRA_TITLE = "title";

	private Uri documentUri;
	private PrintJob printJob;
	private boolean printStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a document there is nothing to print, so the activity closes at once.
		documentUri = getIntent().getData();
		if (documentUri == null) {
			finish();
			return;
		}
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		// A missing or empty title falls back to the uri's last path segment.
		if (title == null || title.length() == 0)
			title = documentUri.getLastPathSegment();

		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		if (printManager == null) {
			finish();
			return;
		}
		// Default print attributes; the user chooses printer, paper and pages in the system
		// dialog.
		printJob = printManager.print(title, new DocumentAdapter(title), new PrintAttributes.Builder().build());
		// Marks that a job exists, so onResume may decide to finish.
		printStarted = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from the system print dialog: the job was queued or cancelled.
		if (printStarted && printJob != null && (printJob.isQueued() || printJob.isCompleted()
				|| printJob.isCancelled() || printJob.isFailed()))
			finish();
	}

	/**
	 * Hands the PDF over to the print service as it is (one document, the pages it has).
	 */
	private class DocumentAdapter extends PrintDocumentAdapter {

		private final String name;

		DocumentAdapter(String name) {
			this.name = name;
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
				CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
			// A cancelled layout is reported as cancelled, and no document info is given.
			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}
			PrintDocumentInfo info = new PrintDocumentInfo.Builder(name)
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
					.setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
					.build();
			// Reports the layout as changed only when the new attributes differ from the old ones,
			// which asks the print service for a new write.
			callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
				CancellationSignal cancellationSignal, WriteResultCallback callback) {
			// Whatever pages were asked for, the whole file is copied and ALL_PAGES is reported.
			InputStream in = null;
			OutputStream out = null;
			try {
				in = getContentResolver().openInputStream(documentUri);
				out = new FileOutputStream(destination.getFileDescriptor());
				// The file is copied in chunks of 16384 bytes.
				byte[] buffer = new byte[16384];
				int read;
				// read() returns -1 only at the end; a read of 0 bytes just loops again.
				while ((read = in.read(buffer)) >= 0) {
					// Cancellation is checked before each chunk is written, so a cancel stops the
					// copy within one chunk.
					if (cancellationSignal.isCanceled()) {
						callback.onWriteCancelled();
						return;
					}
					out.write(buffer, 0, read);
				}
				callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
			} catch (Exception e) {
				Logger.getInstance().logException(e, "printing " + documentUri);
				callback.onWriteFailed(e.getMessage());
			} finally {
				// Both streams are closed on every path, including cancel and failure; close()
				// skips nulls.
				close(in);
				close(out);
			}
		}

		@Override
		public void onFinish() {
			// The print service is done with the adapter, so the activity closes whether the job
			// printed or was cancelled.
			finish();
		}

		/**
		 * Errors while closing are ignored, so the stream that is still open gets closed as well.
		 */
		private void close(java.io.Closeable c) {
			if (c == null)
				return;
			try {
				c.close();
			} catch (IOException e) {
				// nothing more to do with a stream that is done
			}
		}
	}
}

/*
 * Sends an HTTP POST or PUT on a SwingWorker background thread and reports upload progress. The
 * body entity is wrapped so its content stream counts bytes against the entity's content length
 * and feeds the worker's progress; the response body, if any, is buffered into memory before being
 * returned. When no client was set, a default one is created with a composed User-Agent.
 */
package com.calravia.gui.swingworker;

import com.calravia.concurrent.RFuture;
import com.calravia.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class HttpUploadWorker extends InputStreamWorker<HttpResponse, Void> implements RFuture<HttpResponse, IOException>
{
	private final HttpEntityEnclosingRequestBase request;
	private final HttpEntity content;
	private HttpClient http_client;

	public HttpUploadWorker(HttpPost request, HttpEntity content)
	{
		this.request = request;
		this.content = content;
	}
	
	public HttpUploadWorker(HttpPost request)
	{
		this(request, request.getEntity());
	}
	
	public HttpUploadWorker(HttpPut request, HttpEntity content)
	{
		this.request = request;
		this.content = content;
	}

	public HttpUploadWorker(HttpPut request)
	{
		this(request, request.getEntity());
	}
	
	private class ProgressEntityWrapper extends HttpEntityWrapper
	{
		public ProgressEntityWrapper(HttpEntity wrapped)
		{
			super(wrapped);
		}
		
		public InputStream getContent() throws IOException
		{
			InputStream in = super.getContent();
			in = new ProgressInputStream(in, this.getContentLength());
			in = new BufferedInputStream(in, IOUtils.DEFAULT_BUFFER_SIZE);
			return in;
		}
		
		public void writeTo(OutputStream out) throws IOException
		{
			// Copying from getContent sends the upload through the counting stream; the stream is
			// closed even if the copy fails.
			InputStream in = this.getContent(); 
			try
			{
				IOUtils.copy(in, out);
			}
			finally
			{
				in.close();
			}
		}
	}
	
	public HttpClient getHttpClient()
	{
		return http_client;		
	}

	public void setHttpClient(HttpClient http_client)
	{
		this.http_client = http_client;
	}
	
	@Override
	protected HttpResponse doInBackground() throws IOException
	{
		if (http_client == null)
		{
			// setHttpClient must be called before the worker executes to use a different client.
			http_client = new DefaultHttpClient();

		    // The agent is built as http.agent, then the library default, then Java and the
		    // runtime version, each part present only when set, e.g. both set gives 'App Lib
		    // Java/<version>'.
		    String user_agent = "Java/" + System.getProperty("java.version");			
			Object apache_user_agent = http_client.getParams().getParameter(CoreProtocolPNames.USER_AGENT);
			if (apache_user_agent != null)
				user_agent = apache_user_agent + " " + user_agent;
			
			String app_user_agent = System.getProperty("http.agent");
			if (app_user_agent != null)
				user_agent = app_user_agent + " " + user_agent;
			
			http_client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, user_agent);
		}
		
		// The request's own entity is replaced by the wrapper for this run.
		request.setEntity(new ProgressEntityWrapper(content));
		HttpResponse response = http_client.execute(request);
		
		HttpEntity response_content = response.getEntity();
		if (response_content != null)
			response.setEntity(new BufferedHttpEntity(response_content));
					
		return response;
	}
}

/*
 * Sends HTTP POST requests in two ways. openStream() posts on the caller's thread with the stored
 * cookie and returns the body. A background thread, once configure() sets the URL and wakes it,
 * posts the next queued body, or none, every interval milliseconds and pushes each result onto a
 * queue that takeResponse() drains. Both paths use postRequest(), which returns the body bytes, an
 * empty array if reading fails, or null on connection or status failure. Only the direct path
 * sends and updates the cookie; only the worker path sends sessionPayload.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// 网络处理线程
public final class NetworkWorker implements Runnable {
	// 单件
	private static NetworkWorker instance;
	// 网络处理线程
	private Thread         thread;
	// Cookie
	private String         cookie;
	// 发送队列
	private ObjectList     requestQueue;
	// 读取队列
	private ObjectList     responseQueue;
	// 主机URL
	private String         url;
	// 不使用Cookie的请求前插入的数据
	public byte[]          sessionPayload;
	// 网络处理间隔(毫秒)
	private int            interval;
	
	// 隐藏构造函数
	private NetworkWorker() {
		this.thread = new Thread(this);
		this.thread.start();
	}
	
	// 获得单件
	public static NetworkWorker getInstance() {
		if(instance == null) {
			instance = new NetworkWorker();
		}
		return instance;
	}
	
	// 直接转入读取流
	public final DataInputStream openStream(String url, byte[] payload, boolean binary) throws RuntimeException {
		// A null result throws RuntimeException; an empty body gives a null stream.
		byte[] response;
		if((response = postRequest(url, payload, binary, true)) == null) {
			throw new RuntimeException();
		}
		return response.length > 0 ? new DataInputStream(new ByteArrayInputStream(response)) : null;
	}

	// 配置
	public final void configure(String addr, int interval) {
		this.url             = addr;
		this.interval        = interval;
		// The queues exist only after configure() has run.
		this.requestQueue    = new ObjectList(256);
		this.responseQueue   = new ObjectList(256);
		// Wakes the worker thread, which waits in run() until a URL is set.
		synchronized(this) {
			this.notify();
		}
	}
	
	// 入队请求
	public final void enqueue(byte[] request) {
		synchronized(requestQueue) {
			requestQueue.push(request);
		}
	}

	// 从读取队列里取出一个流
	public final DataInputStream takeResponse() throws Exception {
		byte[] response;
		// 读取队列里有东西，就取出
		if(responseQueue.size > 0) {
			// 出队读取的结果
			synchronized(responseQueue) {
				// A null entry is a request that failed in postRequest and is reported by
				// throwing; an empty body and an empty queue both return null.
				response = (byte[])responseQueue.pop();
			}
			// 没有读取到数据代表异常
			if(response == null) {
				throw new RuntimeException();
			}
			return response.length > 0 ? new DataInputStream(new ByteArrayInputStream(response)) : null;
		}
		return null;
	}
	
	// 运行
	public final void run() {
		for(;;) {
			// url已设置
			if(url != null) {
				// 取出一个数据进行发送
				byte[] request = null, response;
				// With the queue empty the worker still posts, sending only sessionPayload when
				// set, so the server is polled every interval.
				if(requestQueue.size > 0) {
					synchronized(requestQueue) {
						request = (byte[])requestQueue.pop();
					}
				}
				// Worker requests never send the cookie and always use the octet-stream content
				// type.
				response = postRequest(url, request, true, false);
				synchronized(responseQueue) {
					// Failures are queued as null so takeResponse can report them.
					responseQueue.push(response);
				}
			}
			else {
				// 等待下一步的通知
				synchronized(this) {
					try {
						this.wait();
					}
					catch(Exception e) {
					}
				}
			}
			try {
				// Also runs after a wake-up from wait, so the first post comes one interval after
				// configure().
				Thread.sleep(interval);
			}
			catch(Exception e) {
			}
		}
	}
	
	// 使用POST数据请求网络资源
	private byte[] postRequest(String url, byte[] body, boolean binary, boolean useCookie) {
		HttpConnection connection = null;
		DataOutputStream output = null;
		DataInputStream input = null;
		try {
			// 设置连接
			connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
			// 设置Cookie
			if(useCookie && cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			// 请求方式
			connection.setRequestMethod(HttpConnection.POST);
			// 设置X-Online-Host
			if(!"http://127.0.0.1/game_rc/servlet/rc_1".equals("http://127.0.0.1/game_rc/servlet/rc_1")) {
				connection.setRequestProperty("X-Online-Host", "http://127.0.0.1/game_rc/servlet/rc_1");
			}
			// 常规Post
			if(body != null && !binary) {
				// Form encoding is used only for a non-null body with binary false; every other
				// call, including one with no body, is sent as octet-stream.
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			// 二进制传送
			else {
				connection.setRequestProperty("Content-Type", "application/octet-stream");
			}
			// 开始输出
			output = connection.openDataOutputStream();
			// 不使用Cookie时，置入前缀数据
			if(!useCookie && sessionPayload != null) {
				// Only the worker path passes useCookie false, so only it writes sessionPayload
				// before the body.
				output.write(sessionPayload);
			}
			if(body != null) {
				output.write(body);
			}
			output.close();
			String set;
			if(useCookie) {
				set = connection.getHeaderField("Set-Cookie");
				if(set != null) {
					// Only the part before the first ';' is kept: "sid=ab; Path=/" stores
					// "sid=ab".
					int end = set.indexOf(';');
					this.cookie = end >= 0 ? set.substring(0, end) : set;
				}
			}
			int state;
			// Status 200 and 206 are accepted; any other code returns null, which both callers
			// treat as failure.
			if((state = connection.getResponseCode()) != HttpConnection.HTTP_OK && state != HttpConnection.HTTP_PARTIAL) {
					return null;
			}
			try {
				input = connection.openDataInputStream();
				// The body is read to its end, piece by piece, into buffers of this call's own: the
				// worker thread and openStream() callers may read at the same time.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] piece = new byte[1024];
				for(int n; (n = input.read(piece)) > 0;) {
					buffer.write(piece, 0, n);
				}
				input.close();
				return buffer.toByteArray();
			}
			catch(Exception e) {
				// A read error returns an empty array, which callers turn into a null stream, the
				// same as for an empty body.
				return new byte[0];
			}
		}
		catch(Exception e) {
			System.out.println(e.getClass().getName());
			return null;
		}
		finally {
			// 最后扫尾
			try {
				// Either close may throw, for example when the connection never opened; the
				// exception is ignored.
				connection.close();
				// A read that failed left the input stream open.
				input.close();
			}
			catch(Exception e) {
			}
		}
	}
		
}

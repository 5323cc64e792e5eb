// Stand-in for the host platform's proxylet engine (alcatel.tess.hometop.gateways.proxylet.engine.sms):
// runs the deployed proxylets on a message, written from the project's callers.
package alcatel.tess.hometop.gateways.proxylet.engine.sms;

import java.util.Vector;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEngineException;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.sms.DeliverMessage;
import com.caltarex.proxylet.sms.DeliverMessageProxylet;
import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.DeliverReportProxylet;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageProxylet;

/**
 * Runs the proxylets of the matching kind in deployment order. accept: 100 handle, 101 handle but
 * may block, 102 ignore. doMessage: 101/201/301 done (next proxylet), or a reply code
 * (0x80000000|status: reply and fire the response event, 0x40000000|status: reply only) that ends
 * the chain and is returned as is. Result -1: no proxylet replied, forward the message; -2: a
 * proxylet may block, call again with background=true (the chain goes on where it stopped).
 */
public class SmsProxyletEngine {
	private static final int SUBMIT = 0;
	private static final int DELIVER = 1;
	private static final int REPORT = 2;

	private final SmsProxyletContainer container;
	private final SmsProxyletContext context;
	private final Vector configs;

	SmsProxyletEngine(SmsProxyletContainer container, SmsProxyletContext context, Vector configs) {
		this.container = container;
		this.context = context;
		this.configs = configs;
	}

	public SmsProxyletContainer getProxyletContainer() {
		return container;
	}

	public int handleSubmitMessage(SubmitMessageForEngine msg, boolean background) throws ProxyletEngineException {
		int[] state = { background ? msg.getProxyletState() : 0 };
		int result = run(SUBMIT, msg, state, background);
		msg.setProxyletState(state[0]);
		return result;
	}

	public int handleDeliverMessage(DeliverMessageForEngine msg, boolean background) throws ProxyletEngineException {
		int[] state = { background ? msg.getProxyletState() : 0 };
		int result = run(DELIVER, msg, state, background);
		msg.setProxyletState(state[0]);
		return result;
	}

	public int handleDeliverReport(DeliverReportForEngine msg, boolean background) throws ProxyletEngineException {
		int[] state = { background ? msg.getProxyletState() : 0 };
		int result = run(REPORT, msg, state, background);
		msg.setProxyletState(state[0]);
		return result;
	}

	/** Runs the chain from state[0]; state[0] is left on the proxylet where it stopped. */
	private int run(int kind, ShortMessage msg, int[] state, boolean background) throws ProxyletEngineException {
		for (; state[0] < configs.size(); state[0]++) {
			Proxylet proxylet = ((SmsProxyletConfig) configs.get(state[0])).proxylet;
			try {
				int accept = accept(kind, proxylet, msg);
				if (accept == 102)
					continue;
				if (accept == 101 && !background)
					return -2;
				int result = doMessage(kind, proxylet, msg);
				if ((result & 0xC0000000) != 0)
					return result;
			} catch (ProxyletException e) {
				throw new ProxyletEngineException(context, proxylet, 1, e);
			} catch (RuntimeException e) {
				throw new ProxyletEngineException(context, proxylet, 2, e);
			}
		}
		return -1;
	}

	private static int accept(int kind, Proxylet proxylet, ShortMessage msg) {
		switch (kind) {
		case SUBMIT:
			return proxylet instanceof SubmitMessageProxylet
					? ((SubmitMessageProxylet) proxylet).accept((SubmitMessage) msg) : 102;
		case DELIVER:
			return proxylet instanceof DeliverMessageProxylet
					? ((DeliverMessageProxylet) proxylet).accept((DeliverMessage) msg) : 102;
		default:
			return proxylet instanceof DeliverReportProxylet
					? ((DeliverReportProxylet) proxylet).accept((DeliverReport) msg) : 102;
		}
	}

	private static int doMessage(int kind, Proxylet proxylet, ShortMessage msg) throws ProxyletException {
		switch (kind) {
		case SUBMIT:
			return ((SubmitMessageProxylet) proxylet).doMessage((SubmitMessage) msg);
		case DELIVER:
			return ((DeliverMessageProxylet) proxylet).doMessage((DeliverMessage) msg);
		default:
			return ((DeliverReportProxylet) proxylet).doMessage((DeliverReport) msg);
		}
	}
}

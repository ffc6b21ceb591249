/*
 * Picks a signature's chatbots by smooth weighted round-robin, spreading each chatbot's turns in
 * proportion to its weight.
 */
package cn.com.talrolor.sms.channel.http.template.disanfangCSPduoxiancheng;

import java.util.List;

/**
 * Smooth weighted round-robin over a signature's chatbots: each round adds every chatbot's weight
 * to its current weight, picks the highest and takes the total weight off it, so weights 3 and 1
 * give a a b a in every four rounds.
 */
public class WeightRoundRobin {
	private final List<ChatbotWeight> servers;
	private final int[] current;
	/**
	 * The weights are summed once at construction. Changing a chatbot's weight later leaves this
	 * total out of step with current.
	 */
	private int totalWeight;

	public WeightRoundRobin(List<ChatbotWeight> servers) {
		this.servers = servers;
		// All current weights start at zero.
		this.current = new int[servers.size()];
		for (ChatbotWeight server : servers) {
			totalWeight += server.getWeight();
		}
	}

	public int getTotalServer() {
		return servers.size();
	}

	/** The next chatbot, null when there is none. */
	public synchronized ChatbotWeight round() {
		int best = -1;
		for (int i = 0; i < current.length; i++) {
			current[i] += servers.get(i).getWeight();
			// Because the comparison is strict, a tie keeps the lower index. With weights 3 and 1,
			// the rounds give current [3,1] then a, [2,2] then a, [1,3] then b, and [4,0] then a.
			if (best < 0 || current[i] > current[best]) {
				best = i;
			}
		}
		if (best < 0) {
			return null;
		}
		// Taking off the total keeps the sum of current at zero after every round.
		current[best] -= totalWeight;
		return servers.get(best);
	}
}

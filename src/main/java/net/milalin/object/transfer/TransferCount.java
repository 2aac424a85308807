package net.milalin.object.transfer;

/**
 * Success and failure counts of an export, import, backup or restore. The int forms add the
 * counts of another run.
 */
public class TransferCount {
	private int successCount;
	private int failureCount;

	public void plusSuccessCount() {
		successCount++;
	}

	public void plusSuccessCount(int count) {
		successCount += count;
	}

	public void plusFailureCount() {
		failureCount++;
	}

	public void plusFailureCount(int count) {
		failureCount += count;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getFailureCount() {
		return failureCount;
	}
}

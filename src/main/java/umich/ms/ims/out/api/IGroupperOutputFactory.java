/*
 * Supplies grouping output writers; the MGF factory returns a new one per call.
 */
package umich.ms.ims.out.api;

public interface IGroupperOutputFactory {
	IGroupingOutputWriter create();
}

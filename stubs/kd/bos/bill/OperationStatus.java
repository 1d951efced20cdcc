// Stand-in for the host platform's OperationStatus (kd.bos.bill): the status a bill opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}

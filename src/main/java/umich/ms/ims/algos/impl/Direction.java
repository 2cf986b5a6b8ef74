/*
 * Two directions, each pairing a step sign with a zero-based array index.
 */
package umich.ms.ims.algos.impl;

enum Direction {

  LEFT(-1, 0),
  RIGHT(+1, 1),
  ;

  /** -1, +1 */
  int sign;
  /** 0, 1 */
  int index;

  Direction(int sign, int index) {
    this.sign = sign;
    this.index = index;
  }

}

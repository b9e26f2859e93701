/*
 * Gathers module annotated-method scanner bindings into the scanners list as elements are visited;
 * the list must be assigned before the first visit.
 */
package com.google.inject.util;

import com.google.inject.spi.DefaultElementVisitor;
import com.google.inject.spi.ModuleAnnotatedMethodScannerBinding;

import java.util.List;

final class ScannerCollector extends DefaultElementVisitor<Void> {

  List scanners;

  @Override
  public Void visit(ModuleAnnotatedMethodScannerBinding binding) {
    scanners.add(binding);
    return null;
  }

}

/*
 * Stateful filter fed one fix at a time, together with the receiver's speed and speed accuracy; it
 * returns a Step whose meters are non-zero only once motion is confirmed. last is the previous
 * accepted fix, used for timing and jump checks. anchor is where counted distance starts, and
 * shown is the point to draw. lastSpeed, upperTravel and confirmations carry evidence between
 * calls. Invalid fixes, untrustworthy speed and rejected jumps call reset, so the next valid fix
 * restarts as a first position. Fixes must arrive in increasing elapsedMs order; older or equal
 * ones are refused without changing state.
 */
package mx.norrilio.radar.offline;

/**
 * Máquina de estados que decide tres cosas distintas y con libertad para contradecirse entre sí:
 *   ¿se imprime un punto? (shown)
 *   ¿se suma distancia? (anchor)
 *   ¿se empalma o se parte un tramo? (last).
 */
final class MotionFilter {
    static final String VERSION = "gnss-motion-2";

    private Measurement.Fix last, anchor, shown;
    private double lastSpeed, upperTravel;
    private int confirmations;

    /**
     * lastSpeed is left alone, but every path that sets anchor again also sets lastSpeed before it
     * is read.
     */
    void reset() { last = anchor = shown = null; confirmations = 0; upperTravel = 0; }

    /**
     * Null before the first valid fix and after any reset.
     */
    Measurement.Fix displayed() { return shown; }

    Measurement.Step accept(Measurement.Fix fix, long nowMs, double instantaneousSpeed, double speedAccuracy) {
        if (!Measurement.valid(fix, nowMs)) {
            reset();
            return new Measurement.Step(false, 0, "GPS impreciso, antiguo o simulado");
        }
        // A repeated timestamp does not reset, so the current segment survives duplicates.
        if (last != null && fix.elapsedMs() <= last.elapsedMs()) {
            return new Measurement.Step(false, 0, "Posición repetida");
        }
        // Uses the same 55 m/s ceiling as Measurement; a speed error above 1.5 m/s pauses distance
        // entirely.
        if (!Double.isFinite(instantaneousSpeed) || !Double.isFinite(speedAccuracy)
                || instantaneousSpeed < 0 || instantaneousSpeed > 55 || speedAccuracy < 0 || speedAccuracy > 1.5) {
            reset();
            return new Measurement.Step(false, 0, "Velocidad GPS sin precisión fiable: distancia pausada");
        }
        // A 15 s limit, tighter than the 20 s in Measurement; the fix after the gap becomes last,
        // anchor and shown at once.
        if (last != null && fix.elapsedMs() - last.elapsedMs() > 15_000) {
            reset();
            shown = last = anchor = fix; lastSpeed = instantaneousSpeed;
            return new Measurement.Step(true, 0, "Interrupción GPS: tramo sin medir");
        }
        if (anchor == null) {
            // Primera lectura válida: se muestra de inmediato y se espera la segunda para ver si se mueve.
            shown = last = anchor = fix; lastSpeed = instantaneousSpeed;
            return new Measurement.Step(true, 0, "Primera posición");
        }

        long elapsed = fix.elapsedMs() - last.elapsedMs();
        double step = Measurement.distance(last.lat(), last.lon(), fix.lat(), fix.lon());
        // Cota del desplazamiento con la mayor de las dos velocidades, su error y la precisión de ambas lecturas.
        double worstCaseSpeed = Math.max(instantaneousSpeed, lastSpeed);
        // Example: speeds of 10 and 12 m/s, elapsed 1000 ms, speedAccuracy 0.5 and accuracies 6
        // and 8 allow 12 + 0.5 + 10 = 22.5 m.
        double ambiguity = worstCaseSpeed * elapsed / 1000.0
                + elapsed * speedAccuracy / 1000.0
                + Math.max(5.0, Math.hypot(last.accuracy(), fix.accuracy()));
        // A large step while speed is at most 0.5 m/s, or within its own error, is not rejected
        // here; it falls into the stopped branch below.
        if (step > ambiguity && instantaneousSpeed > 0.5 && instantaneousSpeed > speedAccuracy) {
            // Una distancia imposible con velocidad casi nula es deriva de posición, no aceleración.
            reset();
            return new Measurement.Step(false, 0, "Salto GPS incompatible con velocidad: rechazado");
        }
        // last advances even when no distance is counted, so the next jump check measures from
        // this fix.
        last = fix; lastSpeed = instantaneousSpeed;
        if (instantaneousSpeed <= 0.5 || instantaneousSpeed <= speedAccuracy) {
            // Detenido: el ancla sigue a la lectura y la confirmación vuelve a empezar.
            anchor = fix; confirmations = 0; upperTravel = 0;
            // shown keeps its position but takes the newer time and the worse accuracy, so its
            // accuracy never improves while stopped.
            shown = new Measurement.Fix(shown.lat(), shown.lon(),
                    Math.max(shown.accuracy(), fix.accuracy()), fix.elapsedMs(), false);
            return new Measurement.Step(true, 0, "Detenido o movimiento no distinguible de deriva GPS");
        }
        // Not reset after a confirmed step, so once three moving fixes have been seen, each later
        // moving fix can report distance directly.
        confirmations++;
        // Upper bound on how far the receiver could have gone since anchor, at speed plus its
        // error.
        upperTravel += (instantaneousSpeed + speedAccuracy) * elapsed / 1000.0;
        double displacement = Measurement.distance(anchor.lat(), anchor.lon(), fix.lat(), fix.lon());
        double confirmedDisplacement = Math.max(5.0, Math.hypot(anchor.accuracy(), fix.accuracy()));
        // Example: anchor and fix accuracies of 3 and 4 give hypot 5, so displacement must exceed
        // 5 m after at least three moving fixes.
        if (confirmations < 3 || displacement <= confirmedDisplacement) {
            // No parpadea a cero entre tramos vivos; tampoco fabrica un punto nuevo ni distancia.
            shown = new Measurement.Fix(shown.lat(), shown.lon(),
                    Math.max(shown.accuracy(), fix.accuracy()), fix.elapsedMs(), false);
            return new Measurement.Step(true, 0, "Confirmando desplazamiento GPS");
        }
        // Example: with upperTravel at 30 m and a 5 m margin, any displacement above 35 m is
        // treated as a jump.
        if (displacement > upperTravel + confirmedDisplacement) {
            // Una estimación puntual de velocidad no debe inventar que el receptor recorrió más posición.
            reset();
            return new Measurement.Step(false, 0, "Salto GPS acumulado: rechazado");
        }

        // The reported meters are the straight line from the old anchor to this fix, not the sum
        // of the intermediate steps.
        shown = fix; anchor = fix; upperTravel = 0;
        return new Measurement.Step(true, displacement, "GPS válido: movimiento confirmado");
    }
}

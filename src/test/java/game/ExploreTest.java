package game;

import org.junit.Test;

public class ExploreTest extends Harness {
    @Test
    public void explore() throws Throwable {
        if (outside()) return;
        toMainMenu();
        System.out.println("menu state=" + Engine.state);
        press(FIRE);
        frames(3);
        System.out.println("after fire gs=" + game.getState() + " scene=" + scene() + " st=" + Engine.state);
        frames(5);
        System.out.println("after frames gs=" + game.getState() + " scene=" + scene() + " st=" + Engine.state);
        for (int i = 0; i < 40; i++) { frames(25); RaceScene r = (RaceScene) scene(); System.out.println("t=" + i + " st=" + Engine.state + " timer=" + r.timer + " car=" + r.car.anchor.x + "," + r.car.anchor.z + " prog=" + r.car.progress + " speed=" + r.car.speed); }
    }
}

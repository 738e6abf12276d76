package example; public class FirstStepsExample { public static void main(String[] a) {} }

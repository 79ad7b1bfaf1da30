package com.rentarel.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Выбор рабочего зеркала и разбор списка адресов. */
final class Mirrors {

    /** Потолок времени для стартового шага. */
    static final long BUDGET_MS = 8000;
    /** Таймаут ответа одного кандидата на запрос из приложения. */
    static final int TIMEOUT_MS = 3000;

    private Mirrors() {}

    /** Адрес запуска: к origin добавляются параметры app, v и site. */
    static String launchUrl(String origin, String appVersion, String site) {
        return origin + "/?app=android&v=" + enc(appVersion) + "&site=" + enc(site);
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return ""; }
    }

    /* Кандидаты в порядке приоритета: первый из сохранённого списка, встроенный
       сайт, последний рабочий адрес, остальной сохранённый список, дополнительные
       адреса. Повторы отбрасываются. */
    static List<String> candidates(String last, String catalog, String site,
                                   String extra, boolean allowHttp) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        // A null catalog gives no entries. An empty string splits into one empty entry, which add
        // drops.
        String[] mirrorCatalog = catalog == null ? new String[0] : catalog.split(",");
        if (mirrorCatalog.length > 0) add(set, mirrorCatalog[0], allowHttp);
        add(set, site, true);
        add(set, last, true);
        for (String s : mirrorCatalog) add(set, s, allowHttp);
        if (extra != null) for (String s : extra.split(",")) add(set, s, true);
        return new ArrayList<>(set);
    }

    /* Убирает конечные слэши; http принимается только при allowHttp. */
    private static void add(Set<String> set, String url, boolean allowHttp) {
        if (url == null) return;
        url = url.trim().replaceAll("/+$", "");
        if (url.startsWith("https://") || (allowHttp && url.startsWith("http://")))
            set.add(url);
    }

    static final class Result {
        final String origin;        // проверенный кандидат
        final List<String> origins; // список из его ответа; пусто, если ответа нет

        Result(String origin, List<String> origins) {
            this.origin = origin;
            this.origins = origins;
        }
    }

    interface Fetch { List<String> origins(String origin) throws IOException; }

    /** Сначала проверяется первый кандидат с коротким таймаутом; если он не ответил
        вовремя или упал, параллельно проверяются остальные. Выигрывает первый успешный
        ответ, остальные проверки прерываются. */
    static Result pick(List<String> candidates, Fetch fetch, long budgetMs) {
        // With no candidates there is no origin and the list is empty, which the caller treats as
        // not found.
        if (candidates.isEmpty()) return new Result(null, Collections.emptyList());
        final String first = candidates.get(0);
        // At most 8 checks run at once; further ones queue in the pool.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(candidates.size(), 8));
        ExecutorCompletionService<Result> done = new ExecutorCompletionService<>(pool);
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMs);
        int waiting = 0;
        boolean othersStarted = false;
        try {
            done.submit(() -> new Result(first, fetch.origins(first)));
            waiting++;
            while (waiting > 0) {
                long left = deadline - System.nanoTime();
                // Once the overall budget is spent, the loop stops even if checks are still
                // running.
                if (left <= 0) break;
                // Пока остальные не запущены, первому даётся не больше TIMEOUT_MS.
                if (!othersStarted) {
                    left = Math.min(left, TimeUnit.MILLISECONDS.toNanos(TIMEOUT_MS));
                }
                // poll returns null on timeout. The others then start, while the first keeps
                // running and can still win.
                Future<Result> f = done.poll(left, TimeUnit.NANOSECONDS);
                if (f != null) {
                    waiting--;
                    try {
                        // fetch throws on an empty list, so any Result returned here has a
                        // non-empty origins list.
                        return f.get();
                    } catch (ExecutionException e) {
                        // Кандидат не ответил, ждём остальных.
                    }
                }
                // первый не ответил вовремя или упал, подключаем остальных.
                if (!othersStarted) {
                    othersStarted = true;
                    for (String c : candidates.subList(1, candidates.size())) {
                        done.submit(() -> new Result(c, fetch.origins(c)));
                        waiting++;
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the caller gets the failure result below.
            Thread.currentThread().interrupt();
        } finally {
            pool.shutdownNow(); // прерываем оставшиеся проверки
        }
        // An empty origins list marks failure, while origin still names the first candidate.
        return new Result(first, Collections.emptyList());
    }

    static Result pick(List<String> candidates, Fetch fetch) {
        return pick(candidates, fetch, BUDGET_MS);
    }

    /** Если ответивший адрес не входит в свой же список, выбор повторяется среди
        адресов из ответа (http только при allowHttp); при неудаче остаётся первый результат. */
    static Result choose(List<String> candidates, Fetch fetch, boolean allowHttp) {
        Result first = pick(candidates, fetch);
        if (first.origins.isEmpty() || first.origins.contains(first.origin)) return first;
        LinkedHashSet<String> answered = new LinkedHashSet<>();
        for (String s : first.origins) add(answered, s, allowHttp);
        Result deeper = pick(new ArrayList<>(answered), fetch);
        return deeper.origins.isEmpty() ? first : deeper;
    }

    /** Запрашивает список зеркал у origin: /api/v1/mirrors. */
    static List<String> fetch(String origin) throws IOException {
        HttpURLConnection c = (HttpURLConnection)
            new URL(origin + "/api/v1/mirrors").openConnection();
        // Each timeout applies to its own phase, so one fetch can take longer than 3000 ms in
        // total.
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        try {
            if (c.getResponseCode() != 200)
                throw new IOException("HTTP " + c.getResponseCode());
            List<String> origins = parse(read(c.getInputStream()));
            if (origins.isEmpty()) throw new IOException("в ответе нет адресов");
            return origins;
        } finally {
            c.disconnect();
        }
    }

    /**
     * The array is read only up to the first ']', so a bracket inside it cuts the list short.
     */
    private static final Pattern LIST = Pattern.compile("\"origins\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern ORIGIN = Pattern.compile("\"(https?://[^\"\\s/]+)\"");

    /* Ищет адреса в массиве "origins" регулярными выражениями, без разбора JSON. */
    static List<String> parse(String body) {
        List<String> out = new ArrayList<>();
        Matcher block = LIST.matcher(body);
        // With no "origins" array the list is empty, which fetch turns into an error.
        if (!block.find()) return out;
        Matcher m = ORIGIN.matcher(block.group(1));
        while (m.find()) out.add(m.group(1));
        return out;
    }

    private static String read(InputStream in) throws IOException {
        // The size is checked before each read, so the body can exceed 65536 bytes by up to 4095
        // bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // читаем, пока не наберётся 65536 байт или не кончится поток.
        while (out.size() < 65536 && (n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
